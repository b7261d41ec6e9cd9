package cn.bmob.minisdk;

import android.content.Context;

import cn.bmob.minisdk.util.SdkConfig;

public class Cmob {

	/**
	 * Sets the app key every request carries; without it requests fail with 9001.
	 */
	public static void init(Context context, String appKey) {
		SdkConfig.setAppKey(appKey);
	}
}
