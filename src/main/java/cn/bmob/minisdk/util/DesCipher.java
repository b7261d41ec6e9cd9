/*
 * Builds one DES key at construction and fixes two ciphers to it, one for encryption and one for
 * decryption, which all later calls reuse. The string methods carry ciphertext as lowercase hex:
 * encrypt(String) passes the cipher output through toHex, and decrypt(String) reverses it with
 * fromHex. Text is turned into bytes with the platform default charset, so both ends must share
 * one charset to round-trip.
 */
package cn.bmob.minisdk.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	private static String DEFAULT_KEY = "";

	public DesCipher(String strKey) throws Exception {
		Key key = createKey(strKey.getBytes());
		encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key);
		decryptCipher = Cipher.getInstance("DES");
		decryptCipher.init(Cipher.DECRYPT_MODE, key);
	}

	public DesCipher() throws Exception {
		this(DEFAULT_KEY);
	}

	public String toHex(byte[] input) throws Exception {
		StringBuffer output = new StringBuffer(input.length * 2);
		for (int i = 0, l = input.length; i < l; i++) {
			int current = input[i];
			// Maps a signed byte into 0..255, so -1 becomes 255 and then "ff".
			while (current < 0) {
				current = current + 256;
			}
			// The leading zero keeps every byte two digits wide (10 becomes "0a"), which fromHex
			// needs because it splits the text at even offsets.
			if (current < 16) {
				output.append("0");
			}
			output.append(Integer.toString(current, 16));
		}
		return output.toString();
	}

	public byte[] fromHex(String input) throws Exception {
		byte[] hexBytes = input.getBytes();
		int l = hexBytes.length;
		byte[] bytes = new byte[l / 2];
		// Two characters make each byte; an odd-length input throws when the last pair runs past
		// the end.
		for (int i = 0; i < l; i += 2) {
			String item = new String(hexBytes, i, 2);
			bytes[i / 2] = (byte) Integer.parseInt(item, 16);
		}
		return bytes;
	}

	public byte[] encrypt(byte[] raw) throws Exception {
		return encryptCipher.doFinal(raw);
	}

	public String encrypt(String input) throws Exception {
		return toHex(encrypt(input.getBytes()));
	}

	public byte[] decrypt(byte[] raw) throws Exception {
		return decryptCipher.doFinal(raw);
	}

	public String decrypt(String input) throws Exception {
		return new String(decrypt(fromHex(input)));
	}

	/**
	 * Takes at most the first 8 key bytes; a shorter key keeps zeros in the rest, so "abc" becomes
	 * 61 62 63 followed by five zero bytes.
	 */
	private Key createKey(byte[] keyBytes) throws Exception {
		byte[] desKey = new byte[8];
		for (int i = 0, l = keyBytes.length; i < l && i < desKey.length; i++) {
			desKey[i] = keyBytes[i];
		}
		return new SecretKeySpec(desKey, "DES");
	}

}
