/*
 * Generic CmobListener whose final postDone hands the value and exception to done unchanged.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.expection.CmobException;

public abstract class InternalListener<T> extends CmobListener<T> {
	@Override
	protected final void postDone(T value, CmobException e) {
		done(value, e);

	}
	
	public abstract void done(T value,CmobException e);
}
