/*
 * Receives a successful JSON object response; it declares no failure method.
 */
package cn.bmob.minisdk.listener;

import org.json.JSONObject;

/**
 * 请求成功，响应成功的回调
 *
 */
public interface GetCallback {
	
	public void onSuccess(JSONObject result);
}
