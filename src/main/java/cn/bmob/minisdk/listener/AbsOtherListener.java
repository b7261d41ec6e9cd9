/*
 * Moves a failure code and message to the Android main thread: on that thread postFailure runs at
 * once, otherwise it is posted to the main looper and runs after postOnFailure returns.
 */
package cn.bmob.minisdk.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.minisdk.util.CommonUtils;

/**
 * 其他操作的回调，失败结果在主线程回调
 *
 */
public abstract class AbsOtherListener extends AbsBaseListener{


	public void postOnFailure(final int errorCode, final String errorMessage) {
		
		if (!CommonUtils.isMainThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					postFailure(errorCode, errorMessage);
				}
			});

		} else {
			postFailure(errorCode, errorMessage);
		}
		
	}

	protected abstract void postFailure(int code,String msg);

}
