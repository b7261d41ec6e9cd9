package cn.bmob.minisdk.listener;

/**
 * Not an AbsOtherListener, so it has no main-thread posting of its own.
 */
public abstract class FindStatisticsListener {
	
	/**
	 * 查询成功的回调
	 * @param result 查询结果
	 */
	public abstract void onSuccess(Object result);
	

	
	/**
	 * 查询失败的回调
	 * @param code 错误码
	 * @param msg 错误信息
	 */
	public abstract void onFailure(int code,String msg);

	
}
