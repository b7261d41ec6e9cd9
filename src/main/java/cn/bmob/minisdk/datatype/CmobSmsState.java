/*
 * Serializable pair of status strings for one text message, its sending state and the state of its
 * verification code, both set by the constructor and replaceable through setters.
 */
package cn.bmob.minisdk.datatype;

import java.io.Serializable;

/**
 * 查询短信状态的返回结果格式
 *
 */
public class CmobSmsState implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 短信的发送状态
	 */
	private String smsState;
	/**
	 * 验证码的验证状态
	 */
	private String verifyState;

	public CmobSmsState(String smsState, String verifyState) {
		super();
		this.smsState = smsState;
		this.verifyState = verifyState;
	}
	public String getSmsState() {
		return smsState;
	}

	public void setSmsState(String smsState) {
		this.smsState = smsState;
	}

	public String getVerifyState() {
		return verifyState;
	}

	public void setVerifyState(String verifyState) {
		this.verifyState = verifyState;
	}
}
