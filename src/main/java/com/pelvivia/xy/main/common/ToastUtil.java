/*
 * Shows CustomToast messages while keeping only the newest one alive. Every method cancels the
 * toast held in the shared static currentToast before creating and showing a new one, so quick
 * successive messages replace each other instead of queueing. A null context makes each method
 * return without doing anything. The resource-id variants also catch failures, such as an unknown
 * resource id, and log them instead of throwing.
 */
package com.pelvivia.xy.main.common;

import android.content.Context;
import android.widget.Toast;

import com.pelvivia.xy.main.util.CustomToast;

public class ToastUtil {

    protected static final String TAG = "AppToast";
    /**
     * The last toast shown by any method. It is public and static, so it is shared across the
     * whole process and replaced on every call.
     */
    public static CustomToast currentToast = null;

    /**
     * 显示Toast:使用字符串，显示的时间稍长
     *
     */
    public static void showLongToast(Context context, String text) {
        if (context == null)
            return;
        if (currentToast != null)
            currentToast.cancel();

        currentToast = new CustomToast(context, text, Toast.LENGTH_LONG);
        currentToast.show();
    }

    /**
     * 显示Toast:使用ID，显示的时间较短
     *
     */
    public static void showShortToastRes(Context context, int toastTextRes) {
        if (context == null) {
            return;
        }
        try {
            if (currentToast != null) {
                currentToast.cancel();
            }
            currentToast = new CustomToast(context, context.getString(toastTextRes), Toast.LENGTH_SHORT);
            currentToast.show();
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
    }

    public static void showShortToastText(Context context, CharSequence text) {
        if (context == null) {
            return;
        }

        if (currentToast != null) {
            currentToast.cancel();
        }
        // A null text throws NullPointerException here, since only the context is checked.
        currentToast = new CustomToast(context, text.toString(), Toast.LENGTH_SHORT);
        currentToast.show();
    }

    /**
     * 显示Toast:使用ID，显示的时间稍长
     *
     */
    public static void showLongToastRes(Context context, int toastTextRes) {
        if (context == null) {
            return;
        }
        try {
            if (currentToast != null) {
                currentToast.cancel();
            }
            currentToast = new CustomToast(context, context.getString(toastTextRes), Toast.LENGTH_LONG);
            currentToast.show();
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
    }

    public static void showLongToastText(Context context, CharSequence text) {
        if (context == null) {
            return;
        }

        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = new CustomToast(context, text.toString(), Toast.LENGTH_LONG);
        currentToast.show();
    }


    public static void show(Context context, CharSequence text) {
        // Short-duration alias for showShortToastText.
        showShortToastText(context, text);
    }

    public static void showLong(Context context, String text) {
        showLongToastText(context, text);
    }
}
