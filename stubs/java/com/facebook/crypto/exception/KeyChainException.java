// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal): a key could not be had.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }

    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
