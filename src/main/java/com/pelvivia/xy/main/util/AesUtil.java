/*
 * Every public method passes through encode or decode, which differ only in cipher mode, key and
 * Base64 flags. createCipher builds the 16-byte key and, for CBC, the vector. Encryption goes from
 * UTF-8 bytes to the cipher to Base64, and decryption reverses that. Any exception, such as bad
 * Base64, a wrong key or broken padding, is caught, so an empty result stands both for empty input
 * and for any failure.
 */
package com.pelvivia.xy.main.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 * <p>
 * 密钥: 密钥字符串的UTF-8字节, 不足16字节用'*'补齐, 超过16字节截断。
 * encryptEcb/decryptEcb: AES/ECB/PKCS5Padding, 密文为Base64(NO_WRAP)。
 * encrypt(key, content)/decrypt/decryptWithDefaultIv: AES/CBC/PKCS5Padding, 向量为DEFAULT_IV, 密文为Base64(NO_WRAP)。
 * encrypt(content)/decrypt(cipher): 用于链接参数, 密钥为DEFAULT_KEY, AES/CBC同上, 密文为URL安全的Base64(无填充)。
 * 内容为空或解密失败时返回空串。
 */
public class AesUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String DEFAULT_KEY = "4BI4sKdQto+0=";
    private static final String DEFAULT_IV = "0102030405060708";
    private static final String CBC = "AES/CBC/PKCS5Padding";
    private static final String ECB = "AES/ECB/PKCS5Padding";
    /**
     * These flags give one line with no padding and the URL-safe alphabet, so link ciphertext
     * contains no '+', '/' or '='.
     */
    private static final int LINK_FLAGS = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

    public static String encrypt(String content) {
        return encode(CBC, DEFAULT_KEY, content, LINK_FLAGS);
    }

    public static String decrypt(String cipherText) {
        return decode(CBC, DEFAULT_KEY, cipherText, LINK_FLAGS);
    }

    public static String encrypt(String key, String content) {
        return encode(CBC, key, content, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) {
        return decryptWithDefaultIv(key, cipherText);
    }

    public static String decryptWithDefaultIv(String key, String cipherText) {
        return decode(CBC, key, cipherText, Base64.NO_WRAP);
    }

    public static String encryptEcb(String key, String content) {
        return encode(ECB, key, content, Base64.NO_WRAP);
    }

    public static String decryptEcb(String key, String cipherText) {
        return decode(ECB, key, cipherText, Base64.NO_WRAP);
    }

    private static String encode(String transformation, String key, String content, int flags) {
        if (content == null || content.length() == 0) {
            return "";
        }
        try {
            Cipher cipher = createCipher(transformation, Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(content.getBytes(UTF_8)), flags);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decode(String transformation, String key, String cipherText, int flags) {
        if (cipherText == null || cipherText.length() == 0) {
            return "";
        }
        try {
            Cipher cipher = createCipher(transformation, Cipher.DECRYPT_MODE, key);
            // Decoding must use the same flags that encoded the text. Link text decoded with
            // NO_WRAP, or the reverse, can fail and return an empty string.
            return new String(cipher.doFinal(Base64.decode(cipherText, flags)), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher createCipher(String transformation, int mode, String key) throws Exception {
        // The key is the UTF-8 bytes cut or zero-extended to 16, and then everything past the real
        // length is overwritten with '*'. For example, "abc" becomes abc followed by 13 '*', and a
        // 20-byte key keeps its first 16 bytes. The length counts bytes, not characters, so a
        // multibyte character can be cut in the middle.
        byte[] keyBytes = Arrays.copyOf((key == null ? "" : key).getBytes(UTF_8), 16);
        int length = key == null ? 0 : Math.min(16, key.getBytes(UTF_8).length);
        Arrays.fill(keyBytes, length, 16, (byte) '*');
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance(transformation);
        // ECB takes no vector. CBC gets DEFAULT_IV's 16 UTF-8 bytes, the same for each call, so
        // decryption must use that same vector.
        if (ECB.equals(transformation)) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(DEFAULT_IV.getBytes(UTF_8)));
        }
        return cipher;
    }
}
