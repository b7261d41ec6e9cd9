/*
 * Gates, starts and completes in-app purchases from a host Activity. verifyPurchase runs the
 * preconditions: network, nothing already unlocked, and a signed-in user whose details are cached
 * in AppConfig. It sends the user to LoginActivity when no usable user exists. payWithAlipay or
 * payWithWechat then formats the price and hands off to a helper whose success callback calls
 * applyUnlock. applyUnlock rejects amounts below a floor, otherwise rewrites the encrypted unlock
 * flag in AppConfig, and reports success to PayConfirmActivity or by toast.
 */
package com.pelvivia.xy.main.pay.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.bmob.minisdk.CmobUser;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.activity.LoginActivity;
import com.pelvivia.xy.main.activity.PayConfirmActivity;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.util.AesUtil;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PayManager {

    /**
     * Every Context lookup comes from this host, which also starts LoginActivity and, when it is a
     * PayConfirmActivity, receives the success report.
     */
    private Activity activity;
    private boolean started = true;
    /**
     * Null until the first showDialog call, then reused by later calls; dismissDialog checks for
     * null.
     */
    private MaterialDialog dialog;

    public PayManager(Activity act) {
        this.activity = act;
    }

    /**
     * Returns true only when every check passes. Each failing check shows a toast or opens
     * LoginActivity and returns false, so a payment should start only on true. A null book skips
     * the per-book check.
     */
    public boolean verifyPurchase(Book coo) {
        if (!NetworkUtil.isNetworkAvailable(activity.getApplicationContext())) {
            ToastUtil.show(activity.getApplicationContext(),"请先开启网络");
            return false;
        }

        if(FileUtil.isAllUnlocked(activity.getApplicationContext())) {
            ToastUtil.show(activity.getApplicationContext(),"该用户已经全部解锁，无需重复购买");
            return false;
        }

        if(coo != null && FileUtil.isBookUnlocked(activity.getApplicationContext(), coo)) {
            ToastUtil.show(activity.getApplicationContext(),"该书已经解锁，无需重复购买");
            return false;
        }

        // Runs only after the unlock checks pass, so users who already own everything never
        // trigger this config fetch.
        MyApplication.getInstance().fetchConfig(false);

        UserC cun = CmobUser.getCurrentUser(activity.getApplicationContext(), UserC.class);
        // A user counts as signed in only if both objectId and username are non-empty; a null user
        // or either empty value opens LoginActivity instead.
        if (cun != null) {
            String objectId = cun.getObjectId();
            String mUserName = cun.getUsername();

            if (!StringUtils.isEmpty(objectId) && !StringUtils.isEmpty(mUserName)) {
                // Each cached value is written only when the stored one is empty, so an existing
                // AppConfig entry is never overwritten here.
                if(StringUtils.isEmpty(AppConfig.getObjectId2(activity.getApplicationContext()))) {
                    AppConfig.setObjectId(activity.getApplicationContext(), cun.getObjectId());
                }
                if(StringUtils.isEmpty(AppConfig.getUserName(activity.getApplicationContext()))) {
                    AppConfig.setUserName(activity.getApplicationContext(), cun.getUsername());
                    // The phone number is stored only together with a first-time username, and a
                    // null number is saved as an empty string.
                    AppConfig.setPhoneNumber(activity.getApplicationContext(), cun.getMobilePhoneNumber() == null ? "" : cun.getMobilePhoneNumber());
                }
            } else {
                Intent localIntent = new Intent(activity, LoginActivity.class);
                activity.startActivity(localIntent);
                return false;
            }
        } else {
            Intent localIntent = new Intent(activity, LoginActivity.class);
            activity.startActivity(localIntent);
            return false;
        }

        return true;
    }



    // Each further installment is discounted by 0.34/12 more of the base price, capped at 33%.
    public static int calcInstallmentTotal(final Context ctx, int pvInstallNum) {
        // The base price comes from the config string; a pvInstallNum of zero or less skips the
        // loop and returns this price truncated to int.
        double payval = StringUtils.toDouble(ConfigC.getBooPri(ctx));
        double curPayVal = payval;
        double ratio;
        double base;

        for (int i = 0; i < pvInstallNum; i++) {
            base = 0.34/12;
            // Installment i+1 is discounted by (i+1)*0.34/12, so the first is about 2.83% off and
            // the second about 5.67% off.
            ratio = base * (i+1);
            // From the twelfth installment on, the ratio would be 0.34 or more, so the discount
            // stays at 33%.
            if(ratio > 0.33) {
                ratio = 0.33;
            }

            // Each installment is truncated before summing. With a price of 100 and two
            // installments, 97.17 becomes 97 and 94.33 becomes 94, giving 100 + 97 + 94 = 291.
            int nextVal = (int)((1-ratio) * payval);

            curPayVal = curPayVal + nextVal;
        }

        // The sum is truncated too, so a base price of 9.9 with no installments returns 9.
        return (new Double(curPayVal)).intValue();
    }

    /**
     * The price is sent with two decimals, so 12.5 becomes "12.50". mOrderId is not passed to the
     * helper; only applyUnlock uses it, on success.
     */
    public void payWithAlipay(final double curPrice, final String mOrderId, final String product, final String introduce) {
        AlipayHelper alip = new AlipayHelper(activity);

        alip.setPayCallback(new AlipayHelper.PayCallback() {
            @Override
            public void onSuccess2() {
                super.onSuccess2();
                applyUnlock(curPrice, mOrderId);
                LogUtil.debug("bmob", "支付成功");
                MyApplication.getInstance().clearOutTradeNo();
            }
            @Override
            public void onCancel() {
                super.onCancel();
                ToastUtil.show(activity.getApplicationContext(), "支付取消");
                MyApplication.getInstance().clearOutTradeNo();
                LogUtil.debug("bmob","支付取消");
            }

            @Override
            public void onError() {
                super.onError();
                ToastUtil.show(activity.getApplicationContext(), "支付结果未知，请稍后手动刷新");
                // Unlike success and cancel, an unknown result neither unlocks nor calls
                // clearOutTradeNo.
                LogUtil.debug("bmob","支付结果未知");
            }
        });

        alip.pay(product, introduce,
                String.format("%.2f", curPrice));

    }

    public void payWithWechat(final double curPrice, final String mOrderId, final String product, final String introduce) {
        WechatPayHelper wech = new WechatPayHelper(activity);
        // Follows the same flow as payWithAlipay, except that this helper takes the callback as an
        // argument and success also shows a toast.
        wech.pay(product, introduce, String.format("%.2f", curPrice), new WechatPayCallback(){

            @Override
            public void onSuccess(PayResp response) {
                        applyUnlock(curPrice, mOrderId);
                        ToastUtil.show(activity.getApplicationContext(),"支付成功");
                        MyApplication.getInstance().clearOutTradeNo();
                LogUtil.debug("bmob", "wx pay success");
            }
            @Override
            public void onFailure(int errorCode) {
                        // Failure neither unlocks nor calls clearOutTradeNo; the error code is
                        // appended to the toast text.
                        ToastUtil.show(activity.getApplicationContext(),"支付失败" + errorCode);
                LogUtil.debug("bmob", "wx pay fail");
            }

            @Override
            public void onCancel() {
                        ToastUtil.show(activity.getApplicationContext(),"支付取消");
                        MyApplication.getInstance().clearOutTradeNo();
                LogUtil.debug("bmob", "wx pay cancel");
            }

            @Override
            public void onNotSupported() {
                        // Handled like a cancel, with a toast asking the user to install or update
                        // WeChat.
                        ToastUtil.show(activity.getApplicationContext(),"请下载或升级微信到最新版");
                        MyApplication.getInstance().clearOutTradeNo();
                LogUtil.debug("bmob", "wx pay not support");
            }
        });
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; any exception is logged and
     * dropped.
     */
    void dismissDialog() {
        try {
            if(dialog != null) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        } catch (Exception e2) {
            LogUtil.debug("bmob","showDialog Exception" + e2.getMessage());
        }
    }

    /**
     * The first call builds an indeterminate progress dialog; later calls replace its text and
     * show it again. Exceptions are logged with the message and dropped.
     */
    void showDialog(String message) {
        try {
            if(dialog == null) {
                dialog = new MaterialDialog.Builder(activity)
                        .content(message)
                        .progress(true, 0)
                        .show();
            } else {
                dialog.setContent(message);
                dialog.show();
            }

        } catch (Exception e2) {
            LogUtil.debug("bmob","showDialog Exception" + e2.getMessage() + message);
        }
    }


    /**
     * Both payment success callbacks call this with the charged price and the order id.
     */
    public void applyUnlock(final double curPrice, final String mOrderId) {
        LogUtil.debug("bmob", "start refreshNwoolfflag");

        // The floor is the configured book price but never below 8.0. A config of 6 gives 8, so a
        // payment of 7.99 is refused, while a config of 12 needs at least 12.
        double minPrice = Math.max(StringUtils.toDouble(ConfigC.getBooPri(activity.getApplicationContext())), 8.0);

        if(curPrice < minPrice) {
            ToastUtil.show(activity.getApplicationContext(), "支付金额不足，无法解锁!");
            return;
        }

        // If the server already has this order unlocked, the local flag is left as is and only
        // success is reported.
        if(FileUtil.isUnlockedOnServer(activity.getApplicationContext(), mOrderId)) {
            LogUtil.debug("bmob", "PelviviaFlag已被服务器端解锁");
            notifyConfirmActivity();
            return;
        }

        // The stored flag is decrypted using the stored user name, passed with this order id to
        // buildBookIds, and the result encrypted again with the same name before being saved.
        String tmpToken = AesUtil.decrypt(AppConfig.getUserName(activity.getApplicationContext()), AppConfig.getCmobFlag(activity.getApplicationContext()));
        String mBookIds = FileUtil.buildBookIds(mOrderId, tmpToken);
        String cmobFlag = AesUtil.encrypt(AppConfig.getUserName(activity.getApplicationContext()), mBookIds);

        AppConfig.setCmobFlag(activity.getApplicationContext(), cmobFlag);
        notifyConfirmActivity();
    }

    /**
     * If the host is a PayConfirmActivity, success goes to its showPurchaseSuccess. For any other
     * host, the failed cast, like any exception from that call, falls back to a plain success
     * toast.
     */
    private void notifyConfirmActivity() {
        if(activity == null) {
            return;
        }
        try {
            PayConfirmActivity pc = ((PayConfirmActivity) activity);
            pc.showPurchaseSuccess();
        } catch (Exception e) {
            ToastUtil.show(activity.getApplicationContext(), "购买成功");
        }
    }

    /**
     * Joins a 14-digit timestamp in the default locale, a dash and a random int, keeps the first
     * 20 characters, then appends a dash and i3.
     */
    private static String generateOrderId(int i3) {
        return (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + "-" + new Random().nextInt()).substring(0, 20) + "-" + i3;
    }
}
