// Stand-in for Conceal's initialisation error (Conceal is native and can't run on a JVM).
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
