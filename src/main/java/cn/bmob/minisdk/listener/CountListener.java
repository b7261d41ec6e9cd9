/*
 * Callback for an operation that yields a count; failures reach onFailure through the final
 * postFailure, so subclasses cannot reroute them.
 */
package cn.bmob.minisdk.listener;

/**
 * 请求成功，响应成功的回调
 *
 */
public abstract class CountListener extends AbsOtherListener{
	

	/**
	 * 成功的回调
	 * @param count 数量
	 */
	public abstract void onSuccess(int count);
	

	/**
	 * 失败的回调
	 */
	public abstract void onFailure(int code,String msg);

	
	@Override
	protected final void postFailure(int code,String msg) {
		onFailure(code,msg);
		
	}
}
