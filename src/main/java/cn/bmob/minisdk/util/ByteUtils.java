/*
 * Converts between strings and UTF-8 bytes, and between integers and big-endian byte arrays. The
 * writers always emit a fixed width, with the most significant byte first. The readers OR each
 * byte into place, with the shift counted back from the end of the read range, so
 * readInt(intToBytes(x)) returns x.
 */
package cn.bmob.minisdk.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.charset.Charset;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ByteUtils {
	public static String decodeUtf8(byte[] source) {
		return new String(source, Charset.forName("utf-8"));
	}
	public static byte[] encodeUtf8(String source) {
		if (source != null && source.length() > 0) {
			return source.getBytes(Charset.forName("utf-8"));
		} else {
			// Null or empty input gives a zero-length array instead of throwing.
			return "".getBytes(Charset.forName("utf-8"));
		}
	}
	public static int readInt(byte[] buffer, int startPos) {
		return readInt(buffer, startPos, 4, true);
	}
	public static short readShort(byte[] buffer, int startPos) {
		return readShort(buffer, startPos, 2, true);
	}
	public static int readInt(byte[] buffer) {
		return readInt(buffer, 0, buffer.length, true);
	}
	public static short readShort(byte[] buffer) {
		return readShort(buffer, 0, buffer.length, true);
	}

	public static byte[] intToBytes(int intValue) {
		byte[] buffer = new byte[4];
		// Fills from the last index backward, so 0x01020304 becomes {01, 02, 03, 04}.
		for (int byteCount = 3; byteCount >= 0; byteCount--) {
			buffer[byteCount] = (byte) (intValue & 0xFF);
			intValue >>= 8;
		}
		return buffer;
	}
	
	/**
	 * Only the low 16 bits survive: 0x12345 becomes {0x23, 0x45}.
	 */
	public static byte[] shortToBytes(int intValue) {
		byte[] buffer = new byte[2];
		for (int byteCount = 1; byteCount >= 0; byteCount--) {
			buffer[byteCount] = (byte) (intValue & 0xFF);
			intValue >>= 8;
		}
		return buffer;
	}

	private static int readInt(byte[] buffer, int startPos, int byteCount, boolean bigEndian) {
		int value = 0;
		// For counts of 1 to 4 the range is startPos up to startPos + byteCount; with startPos 2
		// and count 4, positions 2 to 5 are read.
		int endPos = byteCount % 5 + startPos;
		for (int pos = startPos; pos < endPos; pos++) {
			// In big-endian order the first byte gets the largest shift: {01, 02} gives 8 for the
			// first byte and 0 for the second, so the result is 0x0102.
			value |= (buffer[pos] & 0xFF) << 8 * (bigEndian ? endPos - pos - 1 : pos);
		}
		return value;
	}

	private static short readShort(byte[] buffer, int startPos, int byteCount, boolean bigEndian) {
		short value = 0;
		int endPos = byteCount % 3 + startPos;
		for (int pos = startPos; pos < endPos; pos++) {
			// The compound assignment narrows the result to short, so {0xFF, 0xFE} gives 0xFFFE,
			// which is -2.
			value |= (buffer[pos] & 0xFF) << 8 * (bigEndian ? endPos - pos - 1 : pos);
		}
		return value;
	}
}
