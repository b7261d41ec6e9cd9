/*
 * Plain callback interface: success without data, or failure with code and message.
 */
package cn.bmob.minisdk.listener;

public interface EmailVerifyListener {
	
	public void onSuccess();
	
	public void onFailure(int code, String msg);

}
