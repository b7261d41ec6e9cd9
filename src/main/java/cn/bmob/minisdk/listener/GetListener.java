/*
 * Callback yielding one object of type T on success; the final postFailure sends each failure
 * straight to onFailure.
 */
package cn.bmob.minisdk.listener;

/**
 * 请求成功，响应成功的回调
 *
 */
public abstract class GetListener<T> extends AbsOtherListener{

	/**
	 * 成功的回调
	 */
	public abstract void onSuccess(T object);
	

	/**
	 * 失败的回调
	 */
	public abstract void onFailure(int code,String msg);

	
	@Override
	protected final void postFailure(int code,String msg) {
		onFailure(code,msg);
		
	}
}
