/*
 * Starts a WeChat Pay payment. pay asks the wx_sign cloud function for a signed order, copies its
 * fields into a PayReq and, when the WeChat app is installed, sends the request from a pool
 * thread. The IWXAPI and the payment callback are static, so all instances share them and they
 * reflect the last constructor and the last pay call. getCallback, getWxApi and release expose
 * them to other code. This class itself only ever calls onNotSupported on the callback.
 */
package com.pelvivia.xy.main.pay.gateway;

import android.app.Activity;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPayHelper {

    /**
     * Public and static: it holds the callback from the most recent pay call and outlives the
     * helper instance.
     */
    public static WechatPayCallback callback;
    private static IWXAPI wxApi;
    private MaterialDialog progressDialog;
    private WeakReference<Activity> activityRef;

    public WechatPayHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // Each construction replaces the shared API with one created for, and registered under,
        // the app id from AppConfig.
        wxApi = WXAPIFactory.createWXAPI(activity,
                AppConfig.getWxAppId(activity.getApplicationContext()));
        wxApi.registerApp(AppConfig.getWxAppId(activity.getApplicationContext()));
    }

    void dismissDialog() {
        if(progressDialog != null && progressDialog.isShowing()){
            try{
                progressDialog.dismiss();
            }catch(Exception e){
                LogUtil.e("bmob","showDialog Exception"+e.getMessage());
            }
        }
    }

    void showDialog(String msg){
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try{
            if(progressDialog == null){
                progressDialog = new MaterialDialog.Builder(activity)
                        .content(msg)
                        .progress(true, 0)
                        .show();
            }else{
                progressDialog.setContent((CharSequence) msg);
                progressDialog.show();
            }
        }catch(Exception e){
            LogUtil.e("bmob","showDialog Exception"+e.getMessage() + msg);
        }
    }

    public void pay(String subject, String body, String price, final WechatPayCallback payCallback) {
        LogUtil.d("PAY2", "price2" + price);
        if (wxApi != null) {
            // Stored before the order request, so the callback is in place by the time the payment
            // request is sent.
            callback = payCallback;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("subject", subject);
            json.put("body", body);
            json.put("total_amount", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        showDialog("正在获取订单...");
        CmobQuery.queryNormal(activity.getApplicationContext(), json, "wx_sign", new XListener() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                dismissDialog();
                // The reply's fields appid, partnerid, prepayid, noncestr, timestamp, package and
                // sign are copied one for one into PayReq. Any missing field makes getAsString
                // throw inside this listener.
                JsonObject jsonOb = jsonElement.getAsJsonObject().get("wxorderInfo").getAsJsonObject();
                String outTradeNo = jsonElement.getAsJsonObject().get("outTradeNo").getAsString();//我方订单号
                MyApplication.getInstance().setOutTradeNo(outTradeNo);
                final PayReq req = new PayReq();
                req.appId = jsonOb.get("appid").getAsString();
                req.partnerId = jsonOb.get("partnerid").getAsString();
                req.prepayId = jsonOb.get("prepayid").getAsString();
                req.nonceStr = jsonOb.get("noncestr").getAsString();
                req.timeStamp = jsonOb.get("timestamp").getAsString();
                req.packageValue = jsonOb.get("package").getAsString();
                req.sign = jsonOb.get("sign").getAsString();
                if (wxApi != null) {
                    boolean is = isWxAppInstalled(wxApi);
                    // The request is sent only when WeChat is installed; otherwise onNotSupported
                    // is called if a callback is set.
                    if (is) {
                        ThreadPools.getTwoPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.d("bmob", "发起微信支付申请：");
                                wxApi.sendReq(req);
                            }
                        });
                    } else {
                        if (callback != null)
                            callback.onNotSupported();
                    }
                }
            }

            @Override
            public void onFailure(int i, String s) {
                dismissDialog();
                Activity activity = activityRef.get();
                if (activity != null) {
                    // When order creation fails, the code only shows a toast and logs; the
                    // callback is not told.
                    ToastUtil.showShortToastText(activity.getApplicationContext(), (CharSequence) "获取订单失败，请重试");
                }
                LogUtil.d("bmob", i + s);
            }
        });
    }

    public static boolean isWxAppInstalled(IWXAPI wxApi) {
        return wxApi.isWXAppInstalled();
    }

    public static WechatPayCallback getCallback() {
        return callback;
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * Detaches the shared API. Call it only after a helper has been constructed, since wxApi is
     * null until then.
     */
    public static void release() {
        wxApi.detach();
    }
}
