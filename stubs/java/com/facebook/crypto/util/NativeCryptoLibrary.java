// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal): the crypto library a Crypto
// checks before use.
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

public interface NativeCryptoLibrary {
    void ensureCryptoLoaded() throws CryptoInitializationException;
}
