/*
 * Callback with no success value; the final postFailure passes each failure code and message to
 * onFailure.
 */
package cn.bmob.minisdk.listener;

public abstract class PushListener extends AbsOtherListener{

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
