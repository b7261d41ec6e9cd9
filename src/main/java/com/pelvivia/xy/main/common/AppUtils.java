/*
 * Reads this app's version from the package manager, falling back to BuildConfig. Also opens the
 * system installer for an APK file and checks whether another package is installed.
 */
package com.pelvivia.xy.main.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvivia.xy.main.BuildConfig;

import java.io.File;

/** This app's package facts, and installing or finding other apps. */
public class AppUtils {
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // If the package lookup fails, the build-time value is used, so this method never returns
        // nothing.
        return info == null ? BuildConfig.VERSION_CODE : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? BuildConfig.VERSION_NAME : info.versionName;
    }

    public static String getChannel(Context context) {
        // The channel is the build flavor; the context is not used.
        return BuildConfig.FLAVOR;
    }

    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer, and the grant flag lets the
        // installer read the file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask only whether the package exists; a missing package throws, which is
            // turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
