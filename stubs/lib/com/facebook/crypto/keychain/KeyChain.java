// Stand-in for Conceal's key chain type (Conceal is native and can't run on a JVM).
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;
}
