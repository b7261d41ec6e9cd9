package cn.bmob.minisdk.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.minisdk.util.CommonUtils;

/**
 * Base for listeners whose start and finish hooks are run on the main looper.
 */
public abstract class AbsBaseListener {
	
	/**
	 * On the main thread onStart runs at once; off it, onStart is posted to the main looper and runs
	 * later, after this method returns.
	 */
	public void internalStart(){
		if (!CommonUtils.isMainThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					onStart();
				}
			});

		} else {
			onStart();
		}
			
	}
	
	public void onStart(){
		//默认实现，不需要重写该方法
	}
	
	/**
	 * Same posting as internalStart, but for onFinish.
	 */
	public void internalFinish(){
		if (!CommonUtils.isMainThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					onFinish();
				}
			});

		} else {
			onFinish();
		}
		
	}
	
	public void onFinish(){
		//默认实现，不需要重写该方法
	}
	
	
}
