// Stand-in for the ShareInstall SDK (com.sh.sdk.shareinstall.ShareInstall), with the members the
// app calls: getInstance, init(Context) and getInstallParams(listener). No install here came
// through a shared link, so there are no install parameters to hand back.
package com.sh.sdk.shareinstall;

import android.content.Context;

import com.sh.sdk.shareinstall.listener.GetInstallParamsListener;

public class ShareInstall {
    private static final ShareInstall INSTANCE = new ShareInstall();
    private Context context;

    public static ShareInstall getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void getInstallParams(GetInstallParamsListener listener) {
    }
}
