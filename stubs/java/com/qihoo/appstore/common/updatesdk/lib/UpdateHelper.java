// Stand-in for the 360 app store update SDK's UpdateHelper (com.qihoo.appstore.common.updatesdk.lib),
// with the members the app calls: getInstance, init(Context, int), setDebugMode(boolean),
// autoUpdate(String, boolean, long) and manualUpdate(String).
// There is no 360 store here, so no update is ever found; it keeps what it was asked to check.
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;

public class UpdateHelper {
    private static final UpdateHelper INSTANCE = new UpdateHelper();
    private Context context;
    private boolean debugMode;
    private String checkedPackage;
    private long checkInterval;

    public static UpdateHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, int color) {
        this.context = context;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void autoUpdate(String packageName, boolean silent, long interval) {
        this.checkedPackage = packageName;
        this.checkInterval = interval;
    }

    public void manualUpdate(String packageName) {
        this.checkedPackage = packageName;
    }

    /** The package whose update was last checked, or null. */
    public String getCheckedPackage() {
        return checkedPackage;
    }
}
