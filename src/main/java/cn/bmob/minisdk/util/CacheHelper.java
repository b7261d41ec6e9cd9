/*
 * Stores query results as files named by cache key under "cmob" in the app cache folder, and reads
 * them back only while they are fresh enough.
 */
package cn.bmob.minisdk.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Query results cached as files under the app's cache folder.
 */
public class CacheHelper {

	public static String getCachePath(Context context, String cacheKey) {
		return new File(new File(context.getCacheDir(), "cmob"), cacheKey).getPath();
	}

	public static void putCache(Context context, String path, String data) {
		File file = new File(path);
		// Creates the "cmob" folder on first write; when it already exists mkdirs just returns
		// false.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The text is written as its UTF-8 bytes unchanged, while getCache expects Base64 text
			// such as TextCodec.encode produces.
			out.write(ByteUtils.encodeUtf8(data));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * The cached text, or null when there is none or it is older than maxAgeMillis.
	 */
	public static Object getCache(Context context, String path, long maxAgeMillis) {
		File file = new File(path);
		// Age comes from the file's modified time, so a file written 10 minutes ago with
		// maxAgeMillis 300000 (5 minutes) counts as missing.
		if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			// A single read may return fewer bytes than asked, so reading loops until the buffer
			// is full or the stream ends.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return TextCodec.decode(Base64.decode(data, Base64.NO_WRAP));
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}
}
