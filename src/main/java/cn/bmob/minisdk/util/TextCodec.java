package cn.bmob.minisdk.util;

import android.util.Base64;

/**
 * Text of response bodies and of cached query results.
 */
public class TextCodec {
	public static String decode(byte[] data) {
		return ByteUtils.decodeUtf8(data);
	}

	/**
	 * Base64 of the UTF-8 bytes; CacheHelper.getCache turns it back into text.
	 */
	public static String encode(String text) {
		return new String(Base64.encode(ByteUtils.encodeUtf8(text), Base64.NO_WRAP));
	}
}
