/*
 * Drops the Void value and hands done only the exception; unlike the password-reset variant,
 * postDone here is not final.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.expection.CmobException;

public abstract class VerifySMSCodeListener extends CmobListener<Void>{
	
	@Override
	protected void postDone(Void value, CmobException e) {
		done(e);
	}
	
	/**
	 * 验证短信验证码
	 * @param e 若不为null,则验证失败,e中封装了错误码和错误信息
	 */
	public abstract void done(CmobException e);
}
