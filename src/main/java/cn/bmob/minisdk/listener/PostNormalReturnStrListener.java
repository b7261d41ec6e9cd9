/*
 * Success-or-failure callback with an Object result and no thread switching.
 */
package cn.bmob.minisdk.listener;

public abstract class PostNormalReturnStrListener{


	/**
	 * 成功的回调
	 */
	public abstract void onSuccess(Object object);
	

	/**
	 * 失败的回调
	 */
	public abstract void onFailure(int code,String msg);

	
}
