package com.pelvivia.xy.main.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.UUID;

/** Facts about this device. */
public class DeviceInfo {
    private static String deviceId;

    /**
     * An id that stays the same on this device across runs and installs: it is made from the
     * build's fixed fields, so it needs no context and no permission.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            String fields = Build.BRAND + Build.DEVICE + Build.MODEL + Build.PRODUCT + Build.HARDWARE
                    + Build.BOARD + Build.FINGERPRINT;
            deviceId = UUID.nameUUIDFromBytes(fields.getBytes()).toString();
        }
        return deviceId;
    }

    public static int getMemoryClassMb(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getMemoryClass();
    }

    /** Free space of the external storage in megabytes. */
    public static long getSdCardAvailableMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
    }
}
