/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (not served by Maven Central). There is
 * no Alipay app or account here, so payV2 answers as a cashier the user closed: resultStatus "6001"
 * (cancelled), nothing paid. Only a test's own call to payNextOrder(notice) makes the next payV2
 * pay: it hands the order's out_trade_no to notice (as Alipay notifies the merchant's server) and
 * answers "9000" with the out_trade_no and total_amount of the order string it was given.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class PayTask {
    private static final AtomicReference<Consumer<String>> payNext = new AtomicReference<Consumer<String>>();

    public PayTask(Activity activity) {
    }

    /** Test hook: the next payV2 call pays its order and tells notice the order's out_trade_no. */
    public static void payNextOrder(Consumer<String> notice) {
        payNext.set(notice);
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        Consumer<String> notice = payNext.getAndSet(null);
        if (notice == null) {
            return result;
        }
        try {
            // An order string is "key=urlencoded-value&…"; the order itself sits in biz_content.
            Uri order = Uri.parse("alipay://pay?" + orderInfo);
            String bizContent = order.getQueryParameter("biz_content");
            JSONObject biz = bizContent == null ? new JSONObject() : new JSONObject(bizContent);
            String outTradeNo = biz.optString("out_trade_no", order.getQueryParameter("out_trade_no"));
            if (outTradeNo == null || outTradeNo.isEmpty()) {
                result.put("resultStatus", "4000");
                result.put("memo", "订单信息错误");
                return result;
            }
            notice.accept(outTradeNo);
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("out_trade_no", outTradeNo);
            response.put("total_amount", biz.optString("total_amount", order.getQueryParameter("total_amount")));
            result.put("resultStatus", "9000");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
            result.put("memo", "");
        } catch (JSONException e) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单信息错误");
        }
        return result;
    }
}
