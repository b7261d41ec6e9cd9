package cn.bmob.minisdk.listener;

/**
 * 基类回调
 */
public interface BaseCallback {
	
	/**
	 * 数据操作失败的回调
	 * @param code 错误码
	 * @param msg 错误信息
	 */
	public void onFailure(int code, String msg);

}
