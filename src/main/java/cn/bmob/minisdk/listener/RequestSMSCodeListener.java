/*
 * Passes a code request's outcome to done: an Integer id or an exception; the single-argument
 * internalDone(ex) always passes a null id.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.expection.CmobException;

public abstract class RequestSMSCodeListener extends CmobListener<Integer>{
	
	@Override
	protected void postDone(Integer value, CmobException e) {
		done(value,e);
	}
	
	/**
	 * 申请短信验证码的结果
	 * @param value 对应的短信id
	 * @param e 封装了错误码和错误信息
	 */
	public abstract void done(Integer value, CmobException e);
}
