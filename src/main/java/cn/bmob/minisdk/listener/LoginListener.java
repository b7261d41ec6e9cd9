/*
 * Generic result callback; its final postDone passes the value and exception, unchanged, to done.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.expection.CmobException;

public abstract class LoginListener<T> extends CmobListener<T> {

	@Override
	protected final void postDone(T value, CmobException e) {
		done(value, e);

	}
	
	public abstract void done(T value,CmobException e);
}
