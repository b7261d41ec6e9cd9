// Stand-in for AndroidAutoLayout's AutoLayoutConifg (com.zhy.autolayout.config), under the
// shortened name the app calls: c() = getInstance(), a(Context) = init(Context).
package com.zhy.autolayout.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * The design size (manifest meta-data design_width / design_height, in px) and the screen size
 * that the layouts' px values are scaled between.
 */
public class a {
    private static final a INSTANCE = new a();
    private int designWidth;
    private int designHeight;
    private int screenWidth;
    private int screenHeight;

    public static a c() {
        return INSTANCE;
    }

    /** init: reads the design size from the manifest and the screen size from the display. */
    public void a(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            designWidth = info.metaData.getInt("design_width");
            designHeight = info.metaData.getInt("design_height");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            throw new RuntimeException("you must set design_width and design_height in your manifest file.", e);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public int getDesignWidth() {
        return designWidth;
    }

    public int getDesignHeight() {
        return designHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
