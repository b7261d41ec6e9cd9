/*
 * Implements the registration screen, which signs up a new user either by mobile number plus SMS
 * code or by a plain username. onCreate builds the views and flips phoneMode once, so the screen
 * opens in phone mode. The send-code button runs checkAndSendSms, which checks that the number is
 * unused, then sendSmsCode, which starts the resend timer and stores the returned exp and token in
 * preferences. submitRegister validates the input and checks the per-device limit. It then checks
 * that the username is free, or verifies the SMS code with the stored exp and token, before
 * createUser signs the user up, saves the credentials, calls bindShareAgent and opens the settings
 * screen.
 */
package com.pelvivia.xy.main.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.datatype.CmobQueryResult;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.SQLQueryListener;
import cn.bmob.minisdk.listener.SaveListener;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.JsonElement;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.ResendTimer;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.ShareAgentRelation;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.util.AesUtil;

import java.util.List;

public class RegisterActivity extends BaseActivity {
    /**
     * Created anew by each sendSmsCode call and cancelled in onDestroy.
     */
    private ResendTimer smsCountDown;// 发短信倒计时

    /**
     * UI相关
     */
    private EditText accountInput;
    private EditText passwordInput;
    private EditText verifyCodeInput;
    private Button sendCodeButton;
    private LinearLayout verifyCodeLayout;
    private TextView accountLabel, regModeText;// 账户字样的TextView
    /**
     * Built lazily by the first showDialog call and reused afterwards; dismissDialog only hides
     * it.
     */
    private MaterialDialog progressDialog;
    /**
     * Starts false, but onCreate calls toggleRegMode once, so the screen actually opens in phone
     * mode; submitRegister and createUser read it to choose their paths.
     */
    private boolean phoneMode = false;// 注册方式,true手机号注册,false账户注册

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        this.setContentView(R.layout.activity_register);
        initViews();
        // Flips phoneMode from false to true, putting the screen in phone-number mode.
        toggleRegMode();
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("注册");

        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ImageView) findViewById(R.id.iv_left)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setText("已有账号");
        tvRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // Hands any typed account to the login screen so the user need not type it again.
                if (StringUtils.isNotEmpty(accountInput.getText().toString())) {
                    intent.putExtra("username", accountInput.getText().toString());
                }
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitRegister();
            }
        });

        accountInput = (EditText) this.findViewById(R.id.et_account);
        passwordInput = (EditText) this.findViewById(R.id.et_password);
        verifyCodeInput = (EditText) this.findViewById(R.id.et_verify_code);
        accountLabel = (TextView) this.findViewById(R.id.tv_account);
        verifyCodeLayout = (LinearLayout) this.findViewById(R.id.ll_verify_code);
        regModeText = (TextView) this.findViewById(R.id.tv_reg_mode);

        findViewById(R.id.tv_reg_mode).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleRegMode();
            }
        });

        findViewById(R.id.tv_licence).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LicenceActivity.class);
                startActivity(intent);
            }
        });

        if (StringUtils.isNotEmpty(getIntent().getStringExtra("username"))) {
            accountInput.setText(getIntent().getStringExtra("username"));
        }
        sendCodeButton = (Button) this.findViewById(R.id.btn_send1);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAndSendSms();
            }
        });
    }

    /*
     * 切换注册方式
     */
    void toggleRegMode() {
        // Each call flips the mode and clears the account field in both branches, so anything
        // already typed is lost when switching.
        phoneMode = !phoneMode;
        if (phoneMode) {
            accountInput.setHint("请输入您的手机号");
            accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
            accountInput.setText("");
            accountLabel.setText("手机号");
            verifyCodeLayout.setVisibility(View.VISIBLE);
            regModeText.setText("使用用户名注册");
        } else {
            accountInput.setText("");
            accountInput.setHint("不少于5个字母或数字");
            // The key listener accepts only the 62 ASCII letters and digits; any other keystroke
            // is dropped before it reaches the field.
            accountInput.setKeyListener(new DigitsKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                @Override
                protected char[] getAcceptedChars() {
                    return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890".toCharArray();
                }
            });
            accountLabel.setText("用户名");
            verifyCodeLayout.setVisibility(View.GONE);
            regModeText.setText("使用手机号注册");
        }
    }

    /**
     * 校验手机号并请求发送短信
     */
    private void checkAndSendSms() {
        // Held final so the query callback can pass the same number to sendSmsCode.
        final String mobile = accountInput.getText().toString();
        // Rejects a malformed number locally, before any progress dialog or network call.
        if (!StringUtils.isMobileNumber(mobile)) {
            ToastUtil.showShortToastText(getApplicationContext(), "手机号格式不正确");
            return;
        }
        // Matches either column, so a number already used as a plain username also counts as
        // taken.
        String sql = "select username from [User] where username='" + mobile + "' or mobilePhoneNumber='" + mobile
                + "'";
        CmobQuery<UserC> smsQuery = new CmobQuery<UserC>();
        showDialog("正在发送短信验证码...", false);
        smsQuery.doSQLQuery(getApplicationContext(), sql, new SQLQueryListener<UserC>() {

            @Override
            public void done(CmobQueryResult<UserC> result, CmobException e) {
                if (e == null) {
                    // Any returned row means the number is registered. Each of the three branches
                    // dismisses the dialog before showing a toast or requesting the code.
                    if (result.getResults().size() > 0) {
                        dismissDialog();
                        ToastUtil.showShortToastText(getApplicationContext(), "该手机号已被注册,可直接登录");
                    } else {
                        dismissDialog();
                        sendSmsCode(mobile);
                    }
                } else {
                    dismissDialog();
                    ToastUtil.showShortToastText(getApplicationContext(),
                            "查询用户失败：" + e.getErrorCode() + e.getMessage());
                }
            }
        });
    }

    /**
     * 发送短信
     */
    private void sendSmsCode(final String mobile) {
        // The span from ConfigC is in seconds and is multiplied to milliseconds, with one tick per
        // second. For example, a span of 60 gives 60000 ms and 60 ticks. The timer starts before
        // the request so the button is held while the request is in flight, and onFailure resets
        // it.
        smsCountDown = new ResendTimer(ConfigC.getSmsSendSpan(getApplicationContext()) * 1000,
                1000L, sendCodeButton);
        smsCountDown.start();
        CmobQuery.requestSMSCode(getApplicationContext(), mobile, new XListener() {

            @Override
            public void onFailure(int code, String errMsg) {
                ToastUtil.showShortToastText(getApplicationContext(), "发送失败,请尝试使用用户名注册");
                smsCountDown.reset();
            }

            @Override
            public void onSuccess(JsonElement result) {
                // exp and token are read back by submitRegister in phone mode and passed to
                // verifySmsCode; if either is missing there, registration reports a wrong code.
                PrefsUtil.putString2(getApplicationContext(), "exp",
                        result.getAsJsonObject().get("exp").getAsString());
                PrefsUtil.putString2(getApplicationContext(), "token",
                        result.getAsJsonObject().get("token").getAsString());
                ToastUtil.showShortToastText(getApplicationContext(), "验证码发送成功");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it does not keep ticking against the button after the activity is
        // gone, and drops the reference.
        if (smsCountDown != null) {
            smsCountDown.cancel();
            smsCountDown = null;
        }
        super.onDestroy();
    }

    /**
     * 关闭dialog
     */
    @Override
    void dismissDialog() {
        // Dismisses only when the dialog exists and is showing; any exception thrown by dismiss is
        // swallowed.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * 显示dialog
     */
    @Override
    void showDialog(String msg, boolean cancelable) {
        try {
            // The first call builds and shows the dialog with msg. Later calls reuse the same
            // instance, replacing its text and applying the cancelable flag to outside touches.
            if (progressDialog == null) {
                progressDialog = new MaterialDialog.Builder(this).content(msg).progress(true, 0).show();
            } else {
                progressDialog.setContent(msg);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 注册逻辑
     */
    private void submitRegister() {
        final String account = accountInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String verifycode = verifyCodeInput.getText().toString();

        // A phone-shaped entry in username mode switches to phone mode and stops. The switch
        // clears the field, so the user must re-enter the number and send a code.
        if (!phoneMode && StringUtils.isMobileNumber(account)) {
            ToastUtil.showShortToastText(getApplicationContext(), "您输入的是手机号，请发送验证码");
            toggleRegMode();
            return;
        }
        // The checks run in this order: account empty, then password empty, then password length.
        // The first failure moves focus to the offending field and returns.
        if (StringUtils.isEmpty(account)) {
            ToastUtil.showShortToastText(getApplicationContext(), phoneMode ? "手机号不能为空" : "用户名不能为空");
            accountInput.setFocusable(true);
            accountInput.setFocusableInTouchMode(true);
            accountInput.requestFocus();
            return;
        }
        if (StringUtils.isEmpty(password)) {
            ToastUtil.showShortToastText(getApplicationContext(), "密码不能为空");
            passwordInput.setFocusable(true);
            passwordInput.setFocusableInTouchMode(true);
            passwordInput.requestFocus();
            return;
        }
        // A five-character password such as "12345" stops here, while six characters pass.
        if (StringUtils.length(password) < 6) {
            ToastUtil.showShortToastText(getApplicationContext(), "密码不能少于6位");
            passwordInput.setFocusable(true);
            passwordInput.setFocusableInTouchMode(true);
            passwordInput.requestFocus();
            return;
        }

        // Phone mode only requires a non-empty code, because the server checks it later. Username
        // mode instead requires at least 5 characters that pass isValidUsername.
        if (phoneMode) {
            if (StringUtils.isEmpty(verifycode)) {
                ToastUtil.showShortToastText(getApplicationContext(), "验证码不能为空");
                return;
            }
        } else {
            if (StringUtils.length(account) < 5) {
                ToastUtil.showShortToastText(getApplicationContext(), "用户名长度不能小于5个字符");
                accountInput.setFocusable(true);
                accountInput.setFocusableInTouchMode(true);
                accountInput.requestFocus();
                return;
            }

            if (!StringUtils.isValidUsername(account)) {
                ToastUtil.showShortToastText(getApplicationContext(), "用户名有非法字符");
                accountInput.setFocusable(true);
                accountInput.setFocusableInTouchMode(true);
                accountInput.requestFocus();
                return;
            }
        }

        // Device-wide cap with the value 50, checked after the field checks and before any network
        // call; createUser's success path increments the count this reads.
        if (MyApplication.getInstance().checkRegUserLimit(50)) {
            ToastUtil.showShortToastText(getApplicationContext(), "您注册的账号太多了，无法继续注册");
            return;
        }

        // The dialog stays up across the async calls below; each failure branch dismisses it, and
        // the success path leaves that to the next step.
        showDialog("正在注册中...", false);
        if (!phoneMode) {
            // The same username-or-phone lookup as checkAndSendSms, so a username equal to
            // someone's number is refused.
            String sql = "select username from [User] where username='" + account + "' or mobilePhoneNumber='" + account
                    + "'";
            CmobQuery<UserC> query = new CmobQuery<UserC>();
            query.doSQLQuery(getApplicationContext(), sql, new SQLQueryListener<UserC>() {

                @Override
                public void done(CmobQueryResult<UserC> result, CmobException e) {
                    if (e == null) {
                        if (result.getResults().size() > 0) {
                            dismissDialog();
                            ToastUtil.showShortToastText(getApplicationContext(), "该账号已被注册,可直接登录");
                        } else {
                            // The dialog is left showing here; createUser dismisses it in both its
                            // success and failure callbacks.
                            createUser(account, password);
                        }
                    } else {
                        dismissDialog();
                        ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接：" + e.getErrorCode()
                                + e.getMessage());
                    }
                }
            });
        } else {
            // These come from the last successful sendSmsCode and default to empty when no code
            // has been sent.
            final String exp = PrefsUtil.getString(getApplicationContext(), "exp", "");
            final String token = PrefsUtil.getString(getApplicationContext(), "token", "");
            if (StringUtils.isNotEmpty(exp) && StringUtils.isNotEmpty(token)) {
                CmobQuery.verifySmsCode(getApplicationContext(), account, verifycode, exp, token, new XListener() {
                    @Override
                    public void onFailure(int code, String msg) {
                        dismissDialog();
                        // Codes 207 and 208 get their own messages; any other code shows the raw
                        // code and message, and every failure is logged.
                        if (code == 207) {
                            ToastUtil.showShortToastText(getApplicationContext(), "验证码错误");
                        } else if (code == 208) {
                            ToastUtil.showShortToastText(getApplicationContext(), "验证码超时");
                        } else {
                            ToastUtil.showShortToastText(getApplicationContext(), "验证失败：code=" + code + "，错误描述：" + msg);
                        }
                        LogUtil.log("bmob", code + msg);
                    }

                    @Override
                    public void onSuccess(JsonElement jsonObject) {
                        dismissDialog();
                        // Compares the number the server verified with the typed account, so
                        // editing the field after the code was sent cannot register a different
                        // number.
                        String mobilePhoneNumber = jsonObject.getAsJsonObject().get("mobilePhoneNumber").getAsString();
                        if (StringUtils.isEqual(account, mobilePhoneNumber)) {
                            createUser(account, password);
                        } else {
                            ToastUtil.showShortToastText(getApplicationContext(), "验证失败");
                        }
                    }
                });
            } else {
                dismissDialog();
                ToastUtil.showShortToastText(getApplicationContext(), "验证码错误");
            }
        }
    }

    /**
     * 注册新用户
     */
    private void createUser(final String account, final String password) {
        final UserC user = new UserC();
        // phoneMode is read when this runs. In phone mode the number becomes both the username and
        // the mobile number, marked verified; in username mode no number is set.
        if (phoneMode) {
            user.setMobilePhoneNumber(account);
            user.setMobilePhoneNumberVerified(true);
        }
        user.setUsername(account);
        user.setPassword(password);
        user.updateData(getApplicationContext(), null);
        user.signUp(getApplicationContext(), new SaveListener() {

            @Override
            public void onSuccess() {
                // The order on success matters. The device count is raised first so later
                // checkRegUserLimit calls see it, then the date and objectId are recorded, config
                // is fetched and the agent is bound. The username, phone and password are saved to
                // AppConfig last.
                MyApplication.getInstance().incrementRegUserCount();// 注册成功后设备上注册用户数增加
                PrefsUtil.putString2(getApplicationContext(), "REG_USER_DATE",
                        DateUtils.getCurrentDate());

                ConfigC.setLastRefreshDateUser(getApplicationContext(), DateUtils.getCurrentDate());
                dismissDialog();
                AppConfig.setObjectId(getApplicationContext(), user.getObjectId());
                MyApplication.getInstance().fetchConfig(false);
                bindShareAgent(user.getUsername());
                AppConfig.setUserName(getApplicationContext(), user.getUsername());
                // In username mode no number was set, so an empty string is stored instead of
                // null.
                AppConfig.setPhoneNumber(getApplicationContext(), user.getMobilePhoneNumber() == null ? ""
                        : user.getMobilePhoneNumber());
                AppConfig.setPassword(getApplicationContext(), password);

                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(RegisterActivity.this);
                builder.setTitle("注册成功");
                builder.setMessage("注意：账号可在不同好爸妈点读课本APP里通用，无需重复注册，一个账号最多允许累计登录5台设备");
                builder.setPositiveButton(RegisterActivity.this.getString(R.string.known), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RegisterActivity.this, SettingActivity.class);
                        intent.putExtra("isNeedRefreshUser", true);
                        startActivity(intent);
                        finish();
                    }
                });
                Dialog dialog = builder.create();
                // Outside touches cannot close the dialog. The positive button opens
                // SettingActivity with isNeedRefreshUser set to true and finishes this screen.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            public void onFailure(int errorcode, String msg) {
                dismissDialog();
                // 202 means the account already exists and 9010 is a network failure; any other
                // code is shown verbatim with its message.
                switch (errorcode) {
                case 202:// 用户名
                    ToastUtil.showShortToastText(getApplicationContext(), "注册失败，该账号已存在");
                    break;
                case 9010:// 网络
                    ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接");
                    break;
                default:
                    ToastUtil.showShortToastText(getApplicationContext(), "注册失败：code=" + errorcode + "，错误描述："
                            + msg);
                    break;
                }
            }
        });
    }

    /**
     * Links the new user to an inviting agent whose name is kept encrypted under the "pname"
     * preference; all outcomes are only logged, and failed saves are not retried.
     */
    private void bindShareAgent(final String subUsername) {
        // An empty or missing preference gives an empty name, and then nothing is recorded.
        final String agentName = AesUtil.decrypt(PrefsUtil.getString(getApplicationContext(), "pname", ""));
        if (StringUtils.isNotEmpty(agentName)) {
            // When checkRegUserLimit(5) is true, the relation is still saved but with valid set to
            // false, and a long toast naming the agent warns the user.
            if (MyApplication.getInstance().checkRegUserLimit(5)) {
                ToastUtil.showLongToastText(getApplicationContext(), "您的代理账号涉嫌注册刷量，有冻结风险，若有疑问请联系客服" + agentName);
                // 如果注册账号达到5个放弃校验后续资格操作
                ShareAgentRelation shareRel = new ShareAgentRelation();
                shareRel.setAgentName(agentName);
                shareRel.setUsername(subUsername);
                shareRel.setValid(false);
                shareRel.save(getApplicationContext(), new SaveListener() {

                    @Override
                    public void onSuccess() {
                        LogUtil.log("ShareInstall", "add user success!");
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        LogUtil.log("ShareInstall", "add user fail!" + errorCode + msg);
                    }
                });
            } else {
                CmobQuery<UserC> query = new CmobQuery<UserC>();
                // Looks up the agent account by username and uses only the first match.
                query.addWhereEqualTo("username", agentName);
                query.findObjects(getApplicationContext(), new FindListener<UserC>() {
                    @Override
                    public void onSuccess(List<UserC> users) {
                        if (users.size() > 0) {
                            UserC parentUser = users.get(0);
                            // The relation is saved as valid only when this device is neither in
                            // the agent's device id list nor its current device, so a device
                            // cannot invite itself.
                            if (!StringUtils.containsDeviceId(parentUser.getDeviceIds(), DeviceInfo.getDeviceId())
                                    && !StringUtils.isEqual(parentUser.getCurDeviceId(), DeviceInfo.getDeviceId())) {// 自己不能邀请自己
                                ShareAgentRelation shareRel = new ShareAgentRelation();
                                shareRel.setAgentName(parentUser.getUsername());
                                shareRel.setUsername(subUsername);
                                shareRel.setValid(true);
                                shareRel.save(getApplicationContext(), new SaveListener() {

                                    @Override
                                    public void onSuccess() {
                                        LogUtil.log("ShareInstall", "add user success!");
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String msg) {
                                        LogUtil.log("ShareInstall", "add user fail!" + errorCode + msg);
                                    }
                                });
                            }
                        } else {
                            // No account matches the agent name, so nothing is saved and only a
                            // log line marks the case.
                            LogUtil.log("ShareInstall", "000");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        LogUtil.log("ShareInstall", "add user fail!" + errorCode + msg);
                    }
                });
            }
        }
    }
}
