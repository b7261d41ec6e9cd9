/*
 * Screen metrics from the context's resources, and dp-to-pixel conversion.
 */
package com.pelvivia.xy.main.common;

import android.content.Context;

/** Screen sizes and dp conversion. */
public class AppInfoUtils {
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5, which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getVersionName(Context context) {
        return AppUtils.getVersionName(context);
    }
}
