/*
 * Runs an Alipay app payment in three steps. First, pay asks the ali_sign cloud function for a
 * signed order string. Then a background thread hands that string to PayTask.payV2, and the result
 * comes back as a message to the handler, which checks the paid amount through an order_query
 * cloud call before calling back. The handler, the progress dialog and the callback are
 * per-instance state, and the activity is held weakly, so each step first checks that it still
 * exists. Outcomes go to whatever callback is set when they arrive; with none set they are
 * dropped.
 */
package com.pelvivia.xy.main.pay.gateway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.common.AlipayResultParser;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayHelper {

    private static final int MSG_PAY_RESULT = 1;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    final String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // Status 6001 is reported as a cancel. Any other status with an empty result
                    // string is an error, and only a non-empty result goes on to the amount check.
                    if (TextUtils.equals(resultStatus, "6001")) {
                        if(payCallback != null)
                            payCallback.onCancel();
                    } else if(StringUtils.isEmpty(resultInfo)){
                        if(payCallback != null)
                            payCallback.onError();
                    } else {
                        // 查询订单真实支付成功的金额
                        try {
                            // Reads the order number from the result's response object. A missing
                            // field or a parse failure throws and ends in the catch below as
                            // onError.
                            String tradeNo = ((String) AlipayResultParser.parse(resultInfo,"alipay_trade_app_pay_response").get("out_trade_no")).toString();

                            JSONObject json = new JSONObject();
                            json.put("out_trade_no",tradeNo);
                            Activity activity = activityRef.get();
                            if (activity == null) {
                                if(payCallback != null)
                                    payCallback.onError();
                                return;
                            }
                            CmobQuery.queryNormal(activity.getApplicationContext(),json,"order_query", new XListener() {
                                @Override
                                public void onSuccess(JsonElement jsonElement) {
                                    // The real fee reported by the server decides the outcome: 8.0
                                    // or more gives onSuccess2, and anything below gives onError.
                                    String realfee = jsonElement.getAsJsonObject().get("real_fee").getAsString();
                                    double fee = StringUtils.parseDouble(realfee);
                                    if(fee >= 8.0){
                                        if(payCallback != null)
                                            payCallback.onSuccess2();
                                    }else{
                                        if(payCallback != null)
                                            payCallback.onError();
                                    }
                                }

                                @Override
                                public void onFailure(int i, String s) {
                                    if(payCallback != null)
                                        payCallback.onError();
                                }
                            });
                        }catch (Exception e){
                            if(payCallback != null)
                                payCallback.onError();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private MaterialDialog progressDialog;
    private WeakReference<Activity> activityRef;

    public AlipayHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Sends subject, body and amount to the ali_sign cloud function, with the price passed on as
     * the given string. If the activity is already gone, nothing happens and no callback fires.
     */
    public void pay(String subject, String body, String price) {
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
        CmobQuery.queryNormal(activity.getApplicationContext(), json, "ali_sign", new XListener() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                dismissDialog();
                // Both fields must be present in the reply. The order number is stored
                // application-wide before payment starts.
                final String orderInfo = jsonElement.getAsJsonObject().get("orderInfo").getAsString();//订单信息
                final String outTradeNo = jsonElement.getAsJsonObject().get("outTradeNo").getAsString();//我方订单号
                MyApplication.getInstance().setOutTradeNo(outTradeNo);
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is lost before the thread runs, the thread ends with no
                        // message and no callback.
                        Activity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        LogUtil.d("msp", result.toString());

                        Message msg = new Message();
                        msg.what = MSG_PAY_RESULT;
                        msg.obj = result;
                        // Hands the raw result map to the handler thread, where it is read by the
                        // MSG_PAY_RESULT case.
                        handler.sendMessage(msg);
                    }
                };

                // 必须异步调用
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }

            @Override
            public void onFailure(int i, String s) {
                dismissDialog();
                Activity activity = activityRef.get();
                if (activity != null) {
                    // When order creation fails, the code only shows a toast and logs; the pay
                    // callback is not told.
                    ToastUtil.showShortToastText(activity.getApplicationContext(), (CharSequence) "获取订单失败，请重试");
                }
                LogUtil.d("bmob", i + s);
            }
        });
    }

    /**
     * Dismisses the shared progress dialog only if it is showing. Any exception from dismiss is
     * logged, not thrown.
     */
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
            // One dialog is reused. The first call builds an indeterminate progress dialog, and
            // later calls replace its text and show it again.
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

    private PayCallback payCallback;
    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    /**
     * A class with empty methods rather than an interface, so callers override only the outcomes
     * they care about.
     */
    public static class PayCallback{
        public void onSuccess2() {
        }

        public void onError() {
        }

        public void onCancel() {
        }
    }

}
