package cn.bmob.minisdk.listener;

import org.json.JSONArray;

/**
 * 查询操作的成功回调
 */
public interface FindCallback extends BaseCallback{
	
	/**
	 * 查询成功的回调
	 */
	public void onSuccess(JSONArray results);
	
}
