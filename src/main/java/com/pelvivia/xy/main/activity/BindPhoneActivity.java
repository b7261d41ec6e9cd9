/*
 * Binds a phone number to the logged-in account through SMS verification. Tapping send checks that
 * a user is logged in and the number's format, queries for any user already holding that number,
 * and only if none exists starts a resend countdown and requests a code. The exp and token from
 * that request are kept in preferences. Tapping bind reads them back with the typed phone and code
 * for verification, then updates the user record and the locally cached user before opening
 * SettingActivity. So a send must succeed before bind can pass its local check.
 */
package com.pelvivia.xy.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.util.JsonMapper;
import cn.bmob.minisdk.datatype.CmobQueryResult;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.SQLQueryListener;
import cn.bmob.minisdk.listener.UpdateListener;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.JsonElement;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.ResendTimer;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;

public class BindPhoneActivity extends BaseActivity {
    private EditText verifyCodeInput, phoneInput;
    private Button sendButton, bindButton;

    /**
     * Rebuilt on every requestSmsCode call to count down on sendButton. It is reset if the SMS
     * request fails and cancelled and cleared in onDestroy.
     */
    private ResendTimer smsTimer;//验证码等待定时
    /**
     * Built lazily by the first showDialog call and reused by every later call, so at most one
     * progress dialog exists per activity.
     */
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_bind_phone);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final TextView tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setText("跳过");
        // The title-bar skip warns that without a bound phone the password-recovery feature is
        // unavailable, and lets the user leave anyway.
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(BindPhoneActivity.this).setMessage("不绑定手机号将无法使用找回密码功能，影响您的账号安全，强烈建议您绑定手机号").setPositiveButton("绑定手机号", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setNeutralButton("跳过", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skipping still opens SettingActivity with isNeedRefreshUser set. It
                        // finishes this screen so back navigation does not return here.
                        Intent intent = new Intent(BindPhoneActivity.this, SettingActivity.class);
                        intent.putExtra("isNeedRefreshUser", true);
                        startActivity(intent);
                        BindPhoneActivity.this.finish();
                    }
                });
                dialog.create().show();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("绑定手机号");

        sendButton = (Button) findViewById(R.id.btn_send1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });
        bindButton = (Button) findViewById(R.id.btn_bind1);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifySmsCode();
            }
        });
        phoneInput = (EditText) findViewById(R.id.et_phone);
        verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);

    }

    private void sendSmsCode() {
        UserC currentUser = CmobUser.getCurrentUser(this.getApplicationContext(), UserC.class);
        // Without a current user there is no record to bind to, so the user is sent to
        // LoginActivity before any network call.
        if (currentUser == null) {
            ToastUtil.show(getApplicationContext(), "当前用户为空，请先注册/登录");
            startActivity(new Intent(BindPhoneActivity.this, LoginActivity.class));
            return;
        }
        final String phone = this.phoneInput.getText().toString();
        // Format is checked locally so an invalid number never reaches the query or the SMS
        // request.
        if (!StringUtils.isMobileNumber(phone)) {
            ToastUtil.show(getApplicationContext(), "手机号格式不正确");
            return;
        }
        // Finds any existing user already owning this number. Any row means the number cannot be
        // bound again.
        String sql = "select username from [User] where  mobilePhoneNumber='" + phone + "'";
        CmobQuery<UserC> query = new CmobQuery<UserC>();
        // The dialog cannot be dismissed by an outside touch, and each branch of the callback
        // below dismisses it.
        showDialog("正在发送短信验证码...", false);
        query.doSQLQuery(getApplicationContext(), sql, new SQLQueryListener<UserC>() {

            @Override
            public void done(CmobQueryResult<UserC> result, CmobException e) {
                if (e == null) {
                    // A non-empty result stops here, so no SMS is sent for a number that is
                    // already registered.
                    if (result.getResults().size() > 0) {
                        //该手机号已被注册
                        BindPhoneActivity.this.dismissDialog();
                        ToastUtil.show(getApplicationContext(), "该手机号已被注册,可直接登录");
                    } else {
                        BindPhoneActivity.this.dismissDialog();
                        BindPhoneActivity.this.requestSmsCode(phone);
                    }
                } else {
                    BindPhoneActivity.this.dismissDialog();
                    ToastUtil.show(getApplicationContext(), "查询用户失败：" + e.getErrorCode() + e.getMessage());
                }
            }

        });
    }

    private void requestSmsCode(String phone) {
        // The configured span is in seconds and is scaled to milliseconds, with a one-second tick.
        // For example, a span of 60 gives 60000 ms and 60 ticks. The countdown starts before the
        // request returns, so the button is held at once.
        smsTimer = new ResendTimer(ConfigC.getSmsSendSpan(getApplicationContext()) * 1000, 1000L, sendButton);
        smsTimer.start();

        CmobQuery.requestSMSCode(getApplicationContext(), phone, new XListener() {

            @Override
            public void onSuccess(JsonElement data) {
                // exp and token are saved for verifySmsCode, which sends them back with the code.
                // Each successful send overwrites the previous pair.
                PrefsUtil.putString2(getApplicationContext(), "exp", data.getAsJsonObject().get("exp").getAsString());
                PrefsUtil.putString2(getApplicationContext(), "token", data.getAsJsonObject().get("token").getAsString());
                ToastUtil.show(getApplicationContext(), "验证码发送成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtil.show(getApplicationContext(), "验证码发送失败");

                // the timer is released once the activity is destroyed
                if (smsTimer != null) {
                    smsTimer.reset();
                }
            }
        });

    }

    /**
     * Cancelling here stops the countdown from ticking against sendButton after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (smsTimer != null) { //停止定时器
            smsTimer.cancel();
            smsTimer = null;
        }
        super.onDestroy();
    }

    @Override
    void dismissDialog() {
        // Only a showing dialog is dismissed. Exceptions from dismiss are swallowed so the
        // callback that called it carries on to its toast or next step.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    void showDialog(String msg, boolean isCanceledOnTouchOutside) {
        try {
            if (progressDialog == null) {
                progressDialog = new MaterialDialog.Builder(BindPhoneActivity.this).content(msg).progress(true, 0).show();
            } else {
                progressDialog.setContent(msg);
                progressDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void verifySmsCode() {
        final String phone = this.phoneInput.getText().toString();
        String code = this.verifyCodeInput.getText().toString();
        // Only emptiness is checked here. The phone format was already enforced when the code was
        // sent.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(getApplicationContext(), "手机号码不能为空");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(getApplicationContext(), "验证码不能为空");
            return;
        }
        showDialog("正在验证短信验证码...", false);
        // These are the values stored by the last successful send. If either is empty, no code was
        // ever requested, so a wrong-code message is shown without contacting the server.
        String exp = PrefsUtil.getString(getApplicationContext(), "exp", "");
        String token = PrefsUtil.getString(getApplicationContext(), "token", "");
        if (StringUtils.isEmpty(exp) || StringUtils.isEmpty(token)) {
            dismissDialog();
            ToastUtil.show(getApplicationContext(), "验证码错误");
            return;
        }
        CmobQuery.verifySmsCode(getApplicationContext(), phone, code, exp, token, new XListener() {

            @Override
            public void onSuccess(JsonElement data) {
                BindPhoneActivity.this.dismissDialog();
                // The server returns the number the code was issued for.
                String mobilePhoneNumber = data.getAsJsonObject().get("mobilePhoneNumber").getAsString();
                // The returned number must equal the typed one. This keeps a code verified for one
                // number from binding a different number typed in afterwards.
                if (StringUtils.isEqual(phone, mobilePhoneNumber)) {
                    BindPhoneActivity.this.bindPhoneNumber(phone);
                } else {
                    ToastUtil.show(getApplicationContext(), "验证失败");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                BindPhoneActivity.this.dismissDialog();
                // Codes 207 and 208 get the wrong-code and expired-code messages. Every other code
                // is shown with its number and description.
                if (code == 207) {
                    ToastUtil.show(getApplicationContext(), "验证码错误");
                } else if (code == 208) {
                    ToastUtil.show(getApplicationContext(), "验证码超时");
                } else {
                    ToastUtil.show(getApplicationContext(), "验证失败：code=" + code + "，错误描述：" + msg);
                }
            }
        });
    }

    private void bindPhoneNumber(final String phone) {
        // The update object carries only the two phone fields, so the change applied to the
        // current user's objectId contains just those.
        UserC newUser = new UserC();
        newUser.setMobilePhoneNumber(phone);
        newUser.setMobilePhoneNumberVerified(true);
        // The current user is read again because the session may have ended while the SMS flow was
        // in progress.
        final UserC currentUser = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        if (currentUser == null) {
            ToastUtil.show(getApplicationContext(), "当前用户为空，请先注册/登录");
            startActivity(new Intent(BindPhoneActivity.this, LoginActivity.class));
            return;
        }
        newUser.update(getApplicationContext(), currentUser.getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {
                ToastUtil.show(getApplicationContext(), "手机号码绑定成功");
                // After the server accepts the change, the local copies are brought in line as
                // well: the phone in AppConfig, the fields on currentUser, and the user JSON
                // cached under "user" in preferences.
                AppConfig.setPhoneNumber(getApplicationContext(), phone);
                currentUser.setMobilePhoneNumber(phone);
                currentUser.setMobilePhoneNumberVerified(true);
                PrefsUtil.putString2(getApplicationContext(), "user", JsonMapper.toJson(currentUser));

                Intent intent = new Intent(BindPhoneActivity.this, SettingActivity.class);
                startActivity(intent);
                BindPhoneActivity.this.finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                // Code 101 is reported as the user not existing. Any other failure shows its code
                // and message.
                if (code != 101) {
                    ToastUtil.show(getApplicationContext(), "手机号码绑定失败:" + code + msg);
                } else {
                    ToastUtil.show(getApplicationContext(), "手机号码绑定失败，该用户不存在");
                }
            }
        });
    }
}
