package cn.bmob.minisdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import cn.bmob.minisdk.requestmanager.BmobRequest;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's settings and its wire body encoding.
 *
 * Bodies are AES/CBC (AesUtils) with IV API_VERSION twice, Base64 text. The /secret exchange is
 * keyed by the request's User-Agent header; every other request and response by the secretKey that
 * /secret returned. The app key goes in the X-Cmob-Application-Id header so the server knows which
 * secretKey a body was encrypted with.
 */
public class SdkConfig {
	public static final String APP_KEY_HEADER = "X-Cmob-Application-Id";
	static final String IV = BmobRequest.API_VERSION + BmobRequest.API_VERSION;

	public static String secretKey;
	/** local seconds minus server seconds, measured at init */
	public static int timeOffset;

	private static String appKey;
	/** 0: server time at init, 1: local time at init, 3: offset (seconds) */
	private static final long[] times = new long[4];

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static String getAppKey(Context context) {
		return appKey;
	}

	public static void saveTime(int slot, long value) {
		times[slot] = value;
	}

	/**
	 * Hex MD5 of the app's first signing certificate; empty when the package has none.
	 */
	public static String getAppSign(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * An id made once per installation and kept in SessionStore.
	 */
	public static String getUuid(Context context) {
		SessionStore store = new SessionStore(context);
		String uuid = store.getString("uuid", "");
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			store.put("uuid", uuid);
		}
		return uuid;
	}

	/**
	 * Server-aligned time in seconds.
	 */
	public static long getTimestamp(Context context) {
		return System.currentTimeMillis() / 1000 - timeOffset;
	}

	public static Map<String, String> buildHeaders(Context context, String apiPath) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", "Cmob/" + BmobRequest.API_VERSION + " (Android " + Build.VERSION.RELEASE + ")");
		headers.put(APP_KEY_HEADER, appKey == null ? "" : appKey);
		return headers;
	}

	public static String encryptSecretBody(String userAgent, String json) {
		return AesUtils.encrypt(json, userAgent, IV);
	}

	public static String encryptBody(Context context, String json) {
		return AesUtils.encrypt(json, secretKey, IV);
	}

	public static String decryptSecretResponse(Context context, String userAgent, String body) {
		return AesUtils.decrypt(body, userAgent, IV);
	}

	public static String decryptResponse(Context context, String body) {
		return AesUtils.decrypt(body, secretKey, IV);
	}
}
