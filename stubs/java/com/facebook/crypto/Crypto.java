// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal), whose native library does not
// load on this JVM. Does the same work with javax.crypto AES-GCM: a cipher text is
// [version 1][cipher id][IV][encrypted bytes][tag], with version, cipher id and the entity as
// authenticated data.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final byte VERSION = 1;

    private final KeyChain keyChain;
    private final NativeCryptoLibrary library;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, NativeCryptoLibrary library) {
        this(keyChain, library, CryptoConfig.KEY_128);
    }

    public Crypto(KeyChain keyChain, NativeCryptoLibrary library, CryptoConfig config) {
        this.keyChain = keyChain;
        this.library = library;
        this.config = config;
    }

    public boolean isAvailable() {
        try {
            library.ensureCryptoLoaded();
            return true;
        } catch (CryptoInitializationException e) {
            return false;
        }
    }

    public byte[] encrypt(byte[] plain, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = keyChain.getNewIV();
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VERSION);
        out.write(config.cipherId);
        out.write(iv, 0, config.ivLength);
        try {
            out.write(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    public byte[] decrypt(byte[] cipherText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        return readAll(getCipherInputStream(new ByteArrayInputStream(cipherText), entity));
    }

    /**
     * Reads the whole cipher text and returns the plain bytes once the tag has been checked.
     */
    public InputStream getCipherInputStream(InputStream in, Entity entity) throws IOException, CryptoInitializationException, KeyChainException {
        int version = in.read();
        int cipherId = in.read();
        if (version != VERSION || cipherId != config.cipherId) {
            throw new IOException("unexpected cipher header " + version + "/" + cipherId);
        }
        byte[] iv = new byte[config.ivLength];
        int read = 0;
        while (read < iv.length) {
            int n = in.read(iv, read, iv.length - read);
            if (n < 0) {
                throw new IOException("cipher text too short");
            }
            read += n;
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv, entity);
        try {
            // The whole rest of the cipher text is decrypted and its tag is checked here, so in
            // this stub a wrong entity, key or altered bytes throw from this call. Conceal
            // decrypts as the stream is read and checks the tag only when the end is reached.
            return new ByteArrayInputStream(cipher.doFinal(readAll(in)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The stream encrypts what is written to it and writes header and cipher text to out when it
     * is closed.
     */
    public OutputStream getCipherOutputStream(final OutputStream out, final Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        library.ensureCryptoLoaded();
        // Conceal writes the version, cipher id and IV to out at once, then encrypts each write as
        // it comes. This stub holds everything in memory, so nothing reaches out until close is
        // called.
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                try {
                    out.write(encrypt(toByteArray(), entity));
                } catch (KeyChainException | CryptoInitializationException e) {
                    throw new IOException(e);
                }
                out.close();
            }
        };
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws KeyChainException, CryptoInitializationException {
        library.ensureCryptoLoaded();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
                    new GCMParameterSpec(config.tagLength * 8, iv, 0, config.ivLength));
            cipher.updateAAD(new byte[]{VERSION, config.cipherId});
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
