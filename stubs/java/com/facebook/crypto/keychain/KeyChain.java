// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal), whose native library does not
// load on this JVM: the key source of a Crypto.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;

    byte[] getMacKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;

    void destroyKeys();
}
