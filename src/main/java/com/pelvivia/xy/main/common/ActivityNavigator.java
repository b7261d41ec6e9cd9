/*
 * Static helpers that start an activity class from a given context by building an explicit Intent,
 * optionally after a delay, with a Bundle of extras, or with an enter and exit transition. The
 * methods share no state, and each call builds its own Intent. goToActivity, forwardToActivity,
 * startActivityWithAnimation and startActivityWithExtras cast the context to Activity, so a
 * non-Activity context throws ClassCastException there. startActivity, startActivityDelayed and
 * jumpToActivityWithExtras use the context as given.
 */
package com.pelvivia.xy.main.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityNavigator {

    private static final String TAG = "ActivityUtil";

    /**
     * @param time
     *            毫秒
     */
    public static void startActivityDelayed(final Context context,
                                            final Class<?> classz, long time) {
        // Each call creates its own Timer. Its task runs once, time milliseconds later, on the
        // timer's background thread, so the activity start happens off the caller's thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                context.startActivity(new Intent(context, classz));
            }
        };

        timer.schedule(task, time);
    }

    public static void startActivity(Context context, Class<?> activity) {
        Intent intent = new Intent(); // 创建一个Intent对象
        intent.setClass(context, activity);
        context.startActivity(intent); // 将Intent传递给Activity
    }

    public static void goToActivity(Context context, Class<?> activity) {
        Activity thisActivity = (Activity) context;
        Intent intent = new Intent(); // 创建一个Intent对象
        intent.setClass(thisActivity, activity);
        thisActivity.startActivity(intent); // 将Intent传递给Activity
    }

    public static void forwardToActivity(Context context, Class<?> activity) {
        Activity thisActivity = (Activity) context;
        Intent intent = new Intent(); // 创建一个Intent对象
        intent.setClass(thisActivity, activity);
        context.startActivity(intent); // 将Intent传递给Activity
    }

    public static void startActivityWithAnimation(Context context, Class<?> activity, int animA, int animB, Bundle bundle) {
        Activity thisActivity = (Activity) context;
        Intent intent = new Intent(); // 创建一个Intent对象
        intent.setClass(thisActivity, activity);
        // putExtras copies the bundle's entries into the Intent at this point, before the activity
        // is started.
        intent.putExtras(bundle);
        thisActivity.startActivity(intent); // 将Intent传递给Activity
        // This must follow startActivity so that animA applies to the entering activity and animB
        // to the one being left.
        thisActivity.overridePendingTransition(animA, animB);
    }
    public static void startActivityWithExtras(Context context, Class<?> activity, Bundle bundle) {
        Activity thisActivity = (Activity) context;
        Intent intent = new Intent(); // 创建一个Intent对象
        intent.setClass(thisActivity, activity);
        intent.putExtras(bundle);
        thisActivity.startActivity(intent); // 将Intent传递给Activity
    }

    public static void jumpToActivityWithExtras(Context context, Class<?> activity, Bundle bundle) {
        Intent intent = new Intent(); // 创建一个Intent对象
        intent.setClass(context, activity);
        intent.putExtras(bundle);
        context.startActivity(intent); // 将Intent传递给Activity
    }
}
