// Stand-in for Conceal's entity (Conceal is native and can't run on a JVM): names what is encrypted,
// and ciphertext made under one entity name does not decrypt under another.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public final class Entity {
    final byte[] bytes;

    private Entity(String name) {
        bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    public static Entity create(String name) {
        return new Entity(name);
    }
}
