/*
 * Receives a WeChat payment's outcome: success, failure code, cancel or unsupported.
 */
package com.pelvivia.xy.main.pay.gateway;

import com.tencent.mm.opensdk.modelpay.PayResp;

public interface WechatPayCallback {
    void onSuccess(PayResp resp);

    void onFailure(int errorCode);

    void onCancel();

    void onNotSupported();
}
