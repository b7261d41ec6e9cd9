// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal): the cipher could not be set up.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
