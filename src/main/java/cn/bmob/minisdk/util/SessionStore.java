package cn.bmob.minisdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the SDK's session values (api host, sessionToken, current user, init config) in the app's
 * "config" preferences file, the same file the app writes the current user into.
 */
public class SessionStore {
	private static final String PREFS_NAME = "config";

	private final SharedPreferences prefs;

	public SessionStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void remove(String... keys) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
}
