// In-memory stand-in for Realm's Sort (Realm is native and can't run on a JVM).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
