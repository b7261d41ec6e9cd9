package cn.bmob.minisdk.listener;

import java.util.List;

/**
 * 请求成功，响应成功,并且查询完成的回调
 *
 */

public abstract class FindListener<T> extends AbsOtherListener{
	
	/**
	 * 查询成功的回调
	 * @param list 查询结果
	 */
	public abstract void onSuccess(List<T> list);
	

	
	/**
	 * 查询失败的回调
	 * @param code 错误码
	 * @param msg 错误信息
	 */
	public abstract void onError(int code,String msg);
	
	/**
	 * Failures go to onError, not onFailure as in the sibling listeners, and the method is final
	 * so this cannot be redirected.
	 */
	@Override
	protected final void postFailure(int code,String msg) {
		onError(code,msg);
		
	}
	
	

	
}
