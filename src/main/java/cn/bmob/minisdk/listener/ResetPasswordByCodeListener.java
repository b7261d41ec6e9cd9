/*
 * Result callback with no value: the final postDone drops the Void argument and passes only the
 * exception to done.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.expection.CmobException;

public abstract class ResetPasswordByCodeListener extends CmobListener<Void>{
	
	@Override
	protected final void postDone(Void value, CmobException e) {
		done(e);
	}
	
	/**
	 * 重置用户密码结果,通过短信验证码的方式
	 * @param e 若修改成功，e为null
	 */
	public abstract void done(CmobException e);
}
