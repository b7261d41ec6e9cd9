/*
 * Callback receiving a Gson JsonElement on success; failures arrive on the main thread through
 * postOnFailure and end in onFailure.
 */
package cn.bmob.minisdk.listener;

import com.google.gson.JsonElement;

/**
 * 请求成功，响应成功的回调
 */
public abstract class XListener extends AbsOtherListener{
	
	/**
	 * 成功的回调
	 */
	public abstract void onSuccess(JsonElement result);

	/**
	 * 失败的回调
	 */
	public abstract void onFailure(int code,String msg);

	
	@Override
	protected final void postFailure(int code,String msg) {
		onFailure(code,msg);
		
	}
}
