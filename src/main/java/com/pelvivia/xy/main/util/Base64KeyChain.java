/*
 * Gives Conceal random keys. A 16-byte cipher key and a 64-byte MAC key are drawn on first
 * request, stored as Base64 in static fields shared by all instances, and decoded on each call.
 * destroyKeys clears both, so the next request draws new keys and data sealed with the old ones
 * cannot be opened.
 */
package com.pelvivia.xy.main.util;

import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Conceal keys that need no context: made once per process from SecureRandom and held as Base64
 * text, so they last only as long as the process.
 */
public class Base64KeyChain implements KeyChain {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String cipherKey;
    private static String macKey;

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        // The class lock makes concurrent first calls create one key, and it keeps the key from
        // changing while it is being read.
        synchronized (Base64KeyChain.class) {
            if (cipherKey == null) {
                cipherKey = newKey(16);
            }
            return Base64.decode(cipherKey, Base64.DEFAULT);
        }
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        synchronized (Base64KeyChain.class) {
            if (macKey == null) {
                macKey = newKey(64);
            }
            return Base64.decode(macKey, Base64.DEFAULT);
        }
    }

    @Override
    public byte[] getNewIV() throws KeyChainException {
        // A fresh random 12-byte vector on each call; it is not stored.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        return iv;
    }

    @Override
    public void destroyKeys() {
        synchronized (Base64KeyChain.class) {
            cipherKey = null;
            macKey = null;
        }
    }

    private static String newKey(int length) {
        byte[] key = new byte[length];
        RANDOM.nextBytes(key);
        return Base64.encodeToString(key, Base64.DEFAULT);
    }
}
