// Stand-in for Umeng share's API (com.umeng.socialize.UMShareAPI). There is no WeChat or QQ app
// here, so a sign-in through one of them is not rebuilt: it completes at once with a profile
// whose "openid" is made from the platform and the app's package.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        Map<String, String> profile = new HashMap<String, String>();
        profile.put("openid", platform.toString().toLowerCase(Locale.ROOT) + "-" + activity.getPackageName());
        listener.onComplete(platform, 2, profile);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
