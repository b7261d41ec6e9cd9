// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal): the factory of Crypto
// objects, here backed by javax.crypto.
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

public class AndroidConceal {
    private static AndroidConceal instance;

    public static synchronized AndroidConceal get() {
        if (instance == null) {
            instance = new AndroidConceal();
        }
        return instance;
    }

    /** A 256-bit AES-GCM Crypto, as the library's default. */
    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain, new SystemNativeCryptoLibrary(), CryptoConfig.KEY_256);
    }
}
