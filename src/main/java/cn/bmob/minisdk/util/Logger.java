/*
 * Writes debug messages to logcat under the tag "Cmob", and only while BmobRequest.DEBUG is true.
 */
package cn.bmob.minisdk.util;

import android.util.Log;

import cn.bmob.minisdk.requestmanager.BmobRequest;

public class Logger {
	private static final String TAG = "Cmob";

	public static void log(String msg) {
		logWithTag(TAG, msg);
	}

	public static void logWithTag(String tag, String msg) {
		if (BmobRequest.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
