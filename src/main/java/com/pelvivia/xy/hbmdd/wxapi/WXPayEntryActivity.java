/*
 * Receives WeChat's answers, passes the intent to the WeChat API held by WechatPayHelper, and
 * routes a payment result to the callback stored there before closing itself.
 */
package com.pelvivia.xy.hbmdd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivia.xy.main.pay.gateway.WechatPayCallback;
import com.pelvivia.xy.main.pay.gateway.WechatPayHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回到这里（微信按应用包名找 wxapi.WXPayEntryActivity），再交给 WechatPayHelper 保存的回调。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the held intent so getIntent matches the one being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI wxApi = WechatPayHelper.getWxApi();
        // Closes at once when no WeChat API is held or the intent is not one it handles.
        if (wxApi == null || !wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatPayCallback callback = WechatPayHelper.getCallback();
        // Only payment answers reach the callback; with no callback stored the result is dropped,
        // and in every case the screen finishes below.
        if (callback != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // ERR_OK is success, a user cancel takes its own path, and any other code goes to
            // onFailure as it is.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                callback.onSuccess((PayResp) resp);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                callback.onCancel();
            } else {
                callback.onFailure(resp.errCode);
            }
        }
        finish();
    }
}
