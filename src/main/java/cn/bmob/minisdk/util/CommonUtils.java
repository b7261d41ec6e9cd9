/*
 * Main-thread check, removal of scheme and host from a URL, and a blank-text test.
 */
package cn.bmob.minisdk.util;

import android.os.Looper;

public class CommonUtils {
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static String stripHost(String url) {
		String result = url;
		if (url.startsWith("http")) {
			try {
				String[] arr = url.split("/");
				String host = arr[2];
				result = url.replace(arr[0] + "//" + host, "");
			} catch (Exception ex) {
			}
		}
		return result;
	}

	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		if (str.trim().equals("")) {
			return true;
		}
		if (str.length() == 0) {
			return true;
		}
		return false;
	}
}
