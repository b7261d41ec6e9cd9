/*
 * Checks the configured APK address; with none, it shows a short toast; with one, it asks the user
 * and, on confirmation, starts a download of that address into the download directory.
 */
package com.pelvivia.xy.main.util.autoupdate;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;

/**
 * The app's own update: when the config names an install package, offers to download and install
 * it; otherwise tells that the installed version is the latest.
 */
public class AutoUpdater {

    /**
     * Single shared instance created eagerly; the class keeps no state.
     */
    private static final AutoUpdater instance = new AutoUpdater();

    public static AutoUpdater getInstance() {
        return instance;
    }

    public void checkUpdate(final Activity activity) {
        final String apkUrl = ConfigC.getApkUrl(activity.getApplicationContext());
        // An empty or missing address is treated as no update and ends here without a dialog.
        if (StringUtils.isEmpty(apkUrl)) {
            ToastUtil.showShortToastText(activity.getApplicationContext(), "当前已是最新版本");
            return;
        }
        new AlertDialogWrapper.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("是否下载并安装最新版本？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is named update.apk in the directory returned by
                        // FileUtil.getDownloadDir, which is joined by plain concatenation.
                        FileUtil.downloadWithProgress(activity, FileUtil.getDownloadDir(activity) + "update.apk", apkUrl);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
