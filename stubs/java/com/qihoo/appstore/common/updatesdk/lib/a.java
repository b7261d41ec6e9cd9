// Stand-in for the 360 app store update SDK's UpdateHelper (com.qihoo.appstore.common.updatesdk.lib),
// under the shortened names the app calls: a() = getInstance, a(Context,int) = init,
// a(boolean) = setDebugMode, a(String,boolean,long) = autoUpdate, a(String) = manualUpdate.
// There is no 360 store here, so no update is ever found; it keeps what it was asked to check.
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;

public class a {
    private static final a INSTANCE = new a();
    private Context context;
    private boolean debugMode;
    private String checkedPackage;
    private long checkInterval;

    public static a a() {
        return INSTANCE;
    }

    public void a(Context context, int color) {
        this.context = context;
    }

    public void a(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void a(String packageName, boolean silent, long interval) {
        this.checkedPackage = packageName;
        this.checkInterval = interval;
    }

    public void a(String packageName) {
        this.checkedPackage = packageName;
    }

    /** The package whose update was last checked, or null. */
    public String getCheckedPackage() {
        return checkedPackage;
    }
}
