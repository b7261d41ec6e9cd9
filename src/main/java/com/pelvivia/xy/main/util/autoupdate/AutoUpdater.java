package com.pelvivia.xy.main.util.autoupdate;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.StringUtils;

/**
 * The app's own updater, used when the remote config asks for it (isUseMyUpdate): it offers the
 * APK named in the config (apkUrl) and downloads and installs it when the user agrees.
 */
public class AutoUpdater {
    private static final AutoUpdater INSTANCE = new AutoUpdater();

    public static AutoUpdater getInstance() {
        return INSTANCE;
    }

    public void checkUpdate(final Activity activity) {
        final String apkUrl = ConfigC.getApkUrl(activity.getApplicationContext());
        if (StringUtils.isEmpty(apkUrl)) {
            return;
        }
        new MaterialDialog.Builder(activity)
                .title("发现新版本")
                .content("是否下载安装新版本？")
                .positiveText("立即更新")
                .negativeText("以后再说")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        FileUtil.downloadWithProgress(activity, FileUtil.getDownloadDir(activity) + "heji.apk", apkUrl);
                    }
                })
                .show();
    }
}
