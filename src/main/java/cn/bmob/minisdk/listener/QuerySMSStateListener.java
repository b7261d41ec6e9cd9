/*
 * Passes the text-message state lookup to done on the main thread: a CmobSmsState holding both
 * status strings, or an exception carrying code and message.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.datatype.CmobSmsState;
import cn.bmob.minisdk.expection.CmobException;

public abstract class QuerySMSStateListener extends CmobListener<CmobSmsState>{
	
	@Override
	protected void postDone(CmobSmsState value, CmobException e) {
		done(value,e);
	}
	
	/**
	 * 查询短信状态结果
	 * @param value 短信的发送状态(smsState)和验证码的认证状态(verifyState)被封装在该对象中。
	 * @param e 封装了错误码和错误信息
	 */
	public abstract void done(CmobSmsState value, CmobException e);
}
