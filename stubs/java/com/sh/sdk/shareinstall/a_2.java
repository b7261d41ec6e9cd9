// Stand-in for the ShareInstall SDK (com.sh.sdk.shareinstall.ShareInstall), under the shortened
// names the app calls: a() = getInstance, a(Context) = init, a(f.c) = getInstallParams. No install
// here came through a shared link, so there are no install parameters to hand back.
package com.sh.sdk.shareinstall;

import android.content.Context;

import com.sh.sdk.shareinstall.f.c;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private Context context;

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(Context context) {
        this.context = context;
    }

    public void a(c listener) {
    }
}
