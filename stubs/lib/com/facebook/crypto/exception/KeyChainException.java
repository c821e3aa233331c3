// Stand-in for Conceal's key chain error (Conceal is native and can't run on a JVM).
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
