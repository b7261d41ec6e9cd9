/*
 * Screen for setting a new password with an SMS code. Sending the code checks the phone number,
 * starts a resend countdown on the send button and asks the server for a "reset_password" SMS.
 * Confirming checks the code and the password length, shows a dialog and sends the code with the
 * new password, closing the screen on success. The countdown is cancelled when the screen is
 * destroyed.
 */
package com.pelvivia.xy.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.minisdk.api.RemoteApi;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.RequestSMSCodeListener;
import cn.bmob.minisdk.listener.ResetPasswordByCodeListener;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.common.ResendTimer;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;

/**
 * 找回密码: a code is sent by SMS to the account's phone number, and with it a new password is set.
 */
public class ResetPasswordActivity extends BaseActivity {
    private EditText phoneInput, verifyCodeInput, passwordInput;
    private Button sendButton;
    /**
     * The running resend countdown; null before the first send and after onDestroy.
     */
    private ResendTimer smsTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_reset_password);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("找回密码");
        // INVISIBLE hides the right-hand title-bar view while keeping its space in the layout.
        findViewById(R.id.tv_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneInput = (EditText) findViewById(R.id.et_phone);
        verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
        passwordInput = (EditText) findViewById(R.id.et_password_new);
        sendButton = (Button) findViewById(R.id.btn_send1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void sendSmsCode() {
        String phone = phoneInput.getText().toString();
        if (!StringUtils.isMobileNumber(phone)) {
            ToastUtil.showShortToastText(getApplicationContext(), "手机号格式不正确");
            return;
        }
        // The span from the remote config is multiplied into milliseconds, e.g. 60 becomes 60000,
        // with one tick every 1000 ms; a new timer is made on each send.
        smsTimer = new ResendTimer(ConfigC.getSmsSendSpan(getApplicationContext()) * 1000, 1000L, sendButton);
        // The countdown starts before the request is made, and the failure branch below resets it
        // so the user can send again.
        smsTimer.start();
        new RemoteApi().requestSmsTemplate(getApplicationContext(), phone, "reset_password", new RequestSMSCodeListener() {
            @Override
            public void done(Integer smsId, CmobException e) {
                if (e == null) {
                    ToastUtil.showShortToastText(getApplicationContext(), "验证码发送成功");
                } else {
                    ToastUtil.showShortToastText(getApplicationContext(), "验证码发送失败：" + e.getMessage());
                    // Checked because onDestroy may already have cleared the timer when the answer
                    // arrives.
                    if (smsTimer != null) {
                        smsTimer.reset();
                    }
                }
            }
        });
    }

    private void resetPassword() {
        String code = verifyCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(code)) {
            ToastUtil.showShortToastText(getApplicationContext(), "验证码不能为空");
            return;
        }
        // Fewer than 6 characters is rejected, e.g. "12345" fails and "123456" passes.
        if (StringUtils.length(password) < 6) {
            ToastUtil.showShortToastText(getApplicationContext(), "密码不能少于6位");
            return;
        }
        showDialog("正在重置密码...", false);
        new RemoteApi().resetPasswordByCode(getApplicationContext(), code, password, new ResetPasswordByCodeListener() {
            @Override
            public void done(CmobException e) {
                // Dismissed first so the dialog closes on every outcome.
                dismissDialog();
                if (e == null) {
                    ToastUtil.showShortToastText(getApplicationContext(), "密码重置成功，请用新密码登录");
                    finish();
                } else if (e.getErrorCode() == 207) {
                    ToastUtil.showShortToastText(getApplicationContext(), "验证码错误");
                } else {
                    ToastUtil.showShortToastText(getApplicationContext(), "密码重置失败：code=" + e.getErrorCode() + "，错误描述：" + e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown together with the screen and drops the reference.
        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }
        super.onDestroy();
    }
}
