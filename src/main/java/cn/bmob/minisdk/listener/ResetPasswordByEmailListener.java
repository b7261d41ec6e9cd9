/*
 * Callback with no success data; failures routed to the main thread by postOnFailure reach
 * onFailure through the final postFailure.
 */
package cn.bmob.minisdk.listener;

/**
 * 
 * 请求成功的回调
 * 
 */
public abstract class ResetPasswordByEmailListener extends AbsOtherListener{


	/**
	 * 成功的回调
	 */
	public abstract void onSuccess();
	

	/**
	 * 失败的回调
	 */
	public abstract void onFailure(int code,String msg);

	
	@Override
	protected final void postFailure(int code,String msg) {
		onFailure(code,msg);
		
	}
}
