/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, carrying the ciphertext as
 * single-line Base64. Both directions bring the key to 16 characters in the same way before use,
 * so a given key string always yields the same AES key. The two-argument overloads supply the
 * shared SdkConfig.IV. No method throws: any failure returns an empty string, just as empty input
 * does.
 */
package cn.bmob.minisdk.util;

import android.util.Base64;

import cn.bmob.minisdk.codec.StringHelper;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 */
public class AesUtils {
	
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String EMPTY_VALUE = "";

	/**
	 * AES加密(PKCS5Padding)
	 */
	public static String encrypt(String content, String key, String iv) {
		try {
			// 内容或密钥为空时返回空串
			if (StringHelper.isEmpty(content) || StringHelper.isEmpty(key)) {
				return EMPTY_VALUE;
			}
			// Padding with "*" and then limiting to 16 characters sets the key length, and decrypt
			// repeats the same two steps so both sides derive one key; 16 single-byte characters
			// give a 128-bit AES key.
			key = StringHelper.pad(key, 16, "*");
			key = StringHelper.limitLength(key, 16);
			// "算法/模式/补码方式"
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Encrypt turns the key into bytes with the platform default charset while decrypt
			// uses ASCII, so keys should stay ASCII for the two directions to agree.
			byte[] raw = key.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			// CBC needs a 16-byte IV; any other length makes init throw, which ends in the
			// empty-string return.
			IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			byte[] encrypted = cipher.doFinal(content.getBytes("utf-8"));
			// NO_WRAP keeps the Base64 free of line breaks, and decrypt decodes with the same
			// flag.
			return new String(Base64.encode(encrypted, Base64.NO_WRAP));
		} catch (Exception e) {
			// The caller receives the same empty string as for empty input, so it cannot tell a
			// failure from an empty result.
			e.printStackTrace();
			return EMPTY_VALUE;
		}
	}

	/**
	 * AES解密
	 */
	public static String decrypt(String content, String key, String iv) {
		try {
			if (StringHelper.isEmpty(content) || StringHelper.isEmpty(key)) {
				return EMPTY_VALUE;
			}
			key = StringHelper.pad(key, 16, "*");
			key = StringHelper.limitLength(key, 16);
			byte[] raw = key.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			// A wrong key or IV or damaged ciphertext normally makes doFinal throw a padding
			// error, which is returned as an empty string.
			byte[] original = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
			return new String(original, "utf-8");
		} catch (Exception ex) {
			return EMPTY_VALUE;
		}
	}
	
	public static String encrypt(String content, String key){
		return encrypt(content, key, SdkConfig.IV);
	}
	
	public static String decrypt(String content, String key){
		return decrypt(content, key, SdkConfig.IV);
	}
}
