/*
 * Base activity for the app's screens. onCreate reads the theme's close animations and finish
 * applies them, so every subclass closes with the theme's transition. It also offers status bar
 * tinting, one reused progress dialog and a typed findView. Sharing runs share, then
 * requestSharePermission: the share panel opens at once, or after a storage permission request
 * whose result comes back through onRequestPermissionsResult to the stored PermissionRequest.
 */
package com.pelvivia.xy.main.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.pay.permission.PermissionCallback;
import com.pelvivia.xy.main.pay.permission.PermissionRequest;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.zhy.autolayout.AutoLayoutActivity;

public class BaseActivity extends AutoLayoutActivity {
    /**
     * Animation resource ids read in onCreate; each stays 0 when the theme's animation style lacks
     * that attribute.
     */
    protected int closeEnterAnim, closeExitAnim;

    /**
     * One dialog per activity, built on the first showDialog and reused after that.
     */
    private MaterialDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two lookups are needed: this one finds the theme's window animation style, and the next
        // reads the close animations from that style.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr
                .windowAnimationStyle});
        int windowAnimationStyleResId = a.getResourceId(0, 0);
        // Each TypedArray is recycled before the variable is reused for the second lookup.
        a.recycle();

        a = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{android.R
                .attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        closeEnterAnim = a.getResourceId(0, 0);
        closeExitAnim = a.getResourceId(1, 0);
        a.recycle();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override

    public void finish() {
        super.finish();


        // Runs after super.finish so the close uses the animations read in onCreate; ids of 0 mean
        // no animation.
        overridePendingTransition(closeEnterAnim, closeExitAnim);
    }

    public void setStatusBarDrawable(int drawableRes) {
        // The translucent status and navigation flags are only set on API 19 and up; the tint
        // below is applied at every level.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_STATUS); //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); //透明导航栏
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true); //启用状态栏着色
        tintManager.setStatusBarTintDrawable(ContextCompat.getDrawable(this, drawableRes)); //设置成通知栏颜色
    }

    /**
     * dialog ui thread
     */
    void dismissDialog() {
        // Nothing to do if showDialog was never called.
        if (progressDialog == null) return;
        if (progressDialog.isShowing()) {
            // Any exception from dismiss is swallowed, so a failed dismiss never reaches the
            // caller.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * dialog ui thread
     */
    void showDialog(String tipMessage, boolean cancelable) {
        try {
            // The first call builds and shows an indeterminate dialog with the builder's default
            // cancel behaviour. Later calls update the text and the outside-touch setting, then
            // show the same instance again.
            if (progressDialog == null) {
                progressDialog = new MaterialDialog.Builder(this).content(tipMessage).progress(true, 0).show();
            } else {
                progressDialog.setContent(tipMessage);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(@IdRes int id) {
        // The cast is unchecked, so asking for the wrong view type throws ClassCastException where
        // the result is used.
        return (T) findViewById(id);
    }


    public static final int REQUEST_CODE_BASE = 100;
    /**
     * 权限申请码
     */
    public static final int REQUEST_STORAGE = 1, REQUEST_CODE_3 = 2, REQUEST_CODE_4 = 3, REQUEST_CODE_5 = 4, REQUEST_CODE_6 = 5;
    /**
     * Held in a field so onRequestPermissionsResult and the rationale dialog can reach the pending
     * request.
     */
    private PermissionRequest permissionRequest;

    private void requestSharePermission(final String url) {
        // Shares at once below API 23 or when either storage permission is already held;
        // otherwise both are requested and the share follows the grant.
        if (Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(BaseActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(BaseActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            shareWebPage(url);
            return;
        }


        // REQUEST_STORAGE (1) is the code that onRequestPermissionsResult filters on before
        // forwarding the result.
        permissionRequest = PermissionRequest.with(BaseActivity.this)
                .setRequestCode(REQUEST_STORAGE)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .setCallback(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        shareWebPage(url);
                    }

                    @Override
                    public void onDenied() {
                        ToastUtil.showLongToastText(getApplicationContext(), "您已拒绝了访问SD卡权限，无法分享到QQ了，请到手机设置里打开");

                    }

                    @Override
                    public void onShowRationale(String[] permissions) {
                        new AlertDialogWrapper.Builder(BaseActivity.this).setTitle("提示").setMessage("分享到QQ需要拥有SD卡访问权限，拒绝后无法分享了喔").setPositiveButton(getString
                                (R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Once the user accepts the explanation, the same request is sent
                                // again with the rationale marked as ignored.
                                permissionRequest.setIgnoreRationale(true);
                                permissionRequest.request();
                            }
                        }).create().show();
                    }
                });
        permissionRequest.request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for REQUEST_STORAGE reach the stored request; other codes go only to super.
        if (requestCode == REQUEST_STORAGE) {
            if (permissionRequest != null)
                permissionRequest.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Public entry point for sharing; it goes through the permission step first.
     */
    public void share(String url) {
        requestSharePermission(url);
    }


    private void shareWebPage(String url) {
        UMImage image = new UMImage(this, R.drawable.ic_launcher);

        UMWeb web = new UMWeb(url);
        String text = "快来试试" + getString(R.string.app_name) + ",手机秒变点读机";
        web.setTitle(text);//标题
        web.setThumb(image);  //缩略图
        web.setDescription("好爸妈点读，小学语数外双语有声点读教材，还有单词对话测试喔\n ");//描述


        // The plain text is the title plus the URL from ConfigC.getMoreBookUrl, while the web card
        // carries the url passed to share. The panel lists five targets.
        new ShareAction(this).withText(text + ConfigC.getMoreBookUrl(getApplicationContext()))

                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE,
                         SHARE_MEDIA.QZONE, SHARE_MEDIA.MORE)
                .setCallback(shareListener)
                .open();
    }

    /**
     * One listener shared by all shares: it toasts success, failure or cancel, and onStart does
     * nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtil.showShortToastText(getApplicationContext(), "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // A Throwable with no message shows "null" after the failure text, by string
            // concatenation.
            ToastUtil.showShortToastText(getApplicationContext(), "失败" + t.getMessage());

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtil.showShortToastText(getApplicationContext(), "取消");
        }
    };
}
