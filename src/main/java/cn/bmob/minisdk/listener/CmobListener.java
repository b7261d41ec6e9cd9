/*
 * Delivers a value or an exception to postDone on the Android main thread, posting to the main
 * looper when called from any other thread.
 */
package cn.bmob.minisdk.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.minisdk.util.CommonUtils;
import cn.bmob.minisdk.expection.CmobException;

/**
 * 结果回调，非主线程时切换到主线程回调
 */
public abstract class CmobListener<T> {

	
	/**
	 * Failure shortcut: the value passed on is always null.
	 */
	public void internalDone(CmobException ex) {
		internalDone(null, ex);
	}

	public void internalDone(final T value, final CmobException ex) {
		if (!CommonUtils.isMainThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					postDone(value, ex);
				}
			});

		} else {
			postDone(value, ex);
		}

	}

	protected abstract void postDone(T value, CmobException e);

}
