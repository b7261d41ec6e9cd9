/*
 * Implements Conceal's KeyChain with one cipher key and one MAC key that are made lazily from
 * SecureRandom, stored Base64-encoded in private preferences and cached in fields. The getters go
 * through keyFor, which returns the stored key if one exists and otherwise makes, stores and
 * returns a new key. The cipher key's preference name includes the configured key length, so
 * configs with different lengths keep separate keys. destroyKeys clears the cache and the stored
 * entries, so the next getter call makes new keys and data encrypted under the old keys is no
 * longer readable through this chain.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Keys for Conceal made once from SecureRandom and kept (Base64) in this app's private "crypto"
 * preferences, so data encrypted on this device can be read back on later runs.
 */
public class SecureRandomKeyChain implements KeyChain {
    private static final String PREFS_NAME = "crypto";
    private static final String CIPHER_KEY = "cipher_key";
    private static final String MAC_KEY = "mac_key";
    /**
     * MAC key length in bytes, independent of the CryptoConfig.
     */
    private static final int MAC_KEY_LENGTH = 64;

    private final SharedPreferences prefs;
    private final CryptoConfig config;
    private final SecureRandom random = new SecureRandom();
    /**
     * Cached keys; null means not yet loaded from preferences or generated.
     */
    private byte[] cipherKey;
    private byte[] macKey;

    public SecureRandomKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public synchronized byte[] getCipherKey() throws KeyChainException {
        if (cipherKey == null) {
            // The name combines the prefix and the key length, so a keyLength of 32 stores under
            // cipher_key32.
            cipherKey = keyFor(CIPHER_KEY + config.keyLength, config.keyLength);
        }
        return cipherKey;
    }

    @Override
    public synchronized byte[] getMacKey() throws KeyChainException {
        if (macKey == null) {
            macKey = keyFor(MAC_KEY, MAC_KEY_LENGTH);
        }
        return macKey;
    }

    @Override
    public byte[] getNewIV() throws KeyChainException {
        byte[] iv = new byte[config.ivLength];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public synchronized void destroyKeys() {
        cipherKey = null;
        macKey = null;
        // commit writes synchronously, so the stored keys are gone before this method returns.
        prefs.edit().remove(CIPHER_KEY + config.keyLength).remove(MAC_KEY).commit();
    }

    /**
     * The length only matters when a new key is made; a stored key is returned as decoded,
     * whatever its length.
     */
    private byte[] keyFor(String name, int length) {
        String stored = prefs.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.DEFAULT);
        }
        byte[] key = new byte[length];
        random.nextBytes(key);
        // The new key is committed before it is returned, so a key never encrypts data before it
        // is stored.
        prefs.edit().putString(name, Base64.encodeToString(key, Base64.DEFAULT)).commit();
        return key;
    }
}
