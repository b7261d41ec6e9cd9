/*
 * Callback receiving a JSON object on success; failures moved to the main thread by postOnFailure
 * end in onFailure through the final postFailure.
 */
package cn.bmob.minisdk.listener;

import org.json.JSONObject;

/**
 * 第三方登录的回调
 *
 */
public abstract class OtherLoginListener extends AbsOtherListener{

	/**
	 * 返回JSONObject数据
	 * @param data
	 */
	public abstract void onSuccess(JSONObject data);


	/**
	 * 失败的回调
	 */
	public abstract void onFailure(int code,String msg);
	
	@Override
	protected final void postFailure(int code,String msg) {
		onFailure(code,msg);
		
	}
}
