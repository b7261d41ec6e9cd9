/*
 * Login screen that checks the typed account and password, signs in through
 * CmobUser.loginByAccount and, on success, saves the user's details to AppConfig and returns
 * RESULT_OK to its caller. initViews wires the title bar, register, forgot-password and login
 * buttons, and prefills the account field. doLogin validates the input, checks the
 * application-wide failure counter, shows the progress dialog and passes the server answer to
 * handleLoginResult. handleLoginResult dismisses that dialog, enforces a bound-device limit and
 * maps error codes to toasts. The progressDialog field is created lazily by showDialog and shared
 * with dismissDialog.
 */
package com.pelvivia.xy.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.LoginListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.util.autofittextview.AutofitTextView;

/**
 * 登录主界面
 */
public class LoginActivity extends BaseActivity {

    /**
     * Read by doLogin for the login request and by openRegister, which forwards its text to the
     * register screen.
     */
    private EditText etAccount;
    private EditText etPassword;
    private AutofitTextView btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        // The layout must be set before initViews, because its findViewById lookups depend on it.
        setContentView(R.layout.activity_login);
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        //标题
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("登录");
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText("注册账号");
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegister();
            }
        });
        //返回
        ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
        //打开注册界面
        findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegister();
            }
        });
        btnLogin = (AutofitTextView) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        etAccount = (EditText) findViewById(R.id.et_account);
        etPassword = (EditText) findViewById(R.id.et_password);
        // A signed-in user takes priority over the "username" extra: with both present, the field
        // shows the current user's name, and the extra is used only when there is no current user
        // and it is non-empty.
        UserC user = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        if (user != null) {// 已登录则显示当前用户名
            etAccount.setText(user.getUsername());
        } else if (!StringUtils.isEmpty(getIntent().getStringExtra("username"))) {
            etAccount.setText(getIntent().getStringExtra("username"));
        }

        ((TextView) findViewById(R.id.tv_fogetpwd)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 打开注册界面
     */
    public void openRegister() {
        // Passes the typed account, if any, as the "username" extra (the same key initViews
        // reads), then finishes this screen so only the register screen remains.
        Intent intent = new Intent(this, RegisterActivity.class);
        if (!StringUtils.isEmpty(etAccount.getText().toString())) {
            intent.putExtra("username", etAccount.getText().toString());
        }
        startActivity(intent);
        finish();
    }

    //关闭提示对话框
    @Override
    void dismissDialog() {
        // Dismisses only a dialog that exists and is showing. Any exception from dismiss is caught
        // and dropped, so the login callback carries on after it.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    //提示对话框
    @Override
    void showDialog(String tip, boolean cancelable) {
        try {
            // Builds an indeterminate progress dialog on first use. Later calls reuse it,
            // replacing its text and its outside-touch cancel setting.
            if (progressDialog == null) {
                progressDialog = new MaterialDialog.Builder(this).content(tip).progress(true, 0).show();
            } else {
                progressDialog.setContent(tip);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    //提示对话框
    private MaterialDialog progressDialog;

    /**
     * 登录
     */
    private void doLogin() {
        final String username = etAccount.getText().toString();
        final String password = etPassword.getText().toString();
        // An empty field stops the login before any network call and moves focus to the field that
        // still needs input.
        if (StringUtils.isEmpty(username)) {
            ToastUtil.showShortToastText(getApplicationContext(), "账号不能为空");
            etAccount.setFocusable(true);
            etAccount.setFocusableInTouchMode(true);
            etAccount.requestFocus();
            return;
        }
        if (StringUtils.isEmpty(password)) {
            ToastUtil.showShortToastText(getApplicationContext(), "密码不能为空");
            etPassword.setFocusable(true);
            etPassword.setFocusableInTouchMode(true);
            etPassword.requestFocus();
            return;
        }

        // The counter is raised in the callback for codes 101 and 205. It is reset only by a
        // successful login, so once the limit is reached every attempt stops here.
        if (MyApplication.getInstance().isRefreshLimitReached()) {
            ToastUtil.showShortToastText(getApplicationContext(), "登录错误次数超限，请重启软件重试");
            return;
        }

        showDialog("正在登录中...", false);
        CmobUser.loginByAccount(getApplicationContext(), username, password, new LoginListener() {

            @Override
            public void done(Object user, CmobException cme) {
                handleLoginResult((UserC) user, cme);
            }

            public void handleLoginResult(UserC user, CmobException cme) {
                // Every path dismisses the dialog. For error 205 it is skipped here and done
                // inside that switch case instead.
                if (cme == null || cme.getErrorCode() != 205) {
                    dismissDialog();
                }
                if (cme == null) {
                    MyApplication.getInstance().resetRefreshCount();

                    // Rejects the login and signs out again when three things hold: the user's
                    // device count exceeds the configured maximum, this device's id is not in the
                    // user's device list, and getNLDN is false. For example, with a maximum of 2,
                    // a count of 3 on an unlisted device logs the user out, while a count of 2
                    // passes.
                    if (user.getDeviceNum() > ConfigC.getBindDeviceNumMax(getApplicationContext())
                            && !StringUtils.contains(user.getDeviceIds(), DeviceInfo.getDeviceId())
                            && !user.getNLDN()) {
                        ToastUtil.showLongToastText(getApplicationContext(),
                                getString(R.string.login_device_num_limit_tip));
                        CmobUser.logOut(getApplicationContext());
                        return;
                    }

                    // Caches the user and the refresh date, then stores the flag, objectId, name,
                    // phone (an empty string when null) and password in AppConfig for later
                    // screens.
                    MyApplication.getInstance().refreshUserData(user);
                    ConfigC.setLastRefreshDateUser(getApplicationContext(), DateUtils.getCurrentDate());

                    AppConfig.setCmobFlag(getApplicationContext(), user.getNwoolfflagNew());
                    //保存用户objectId
                    AppConfig.setObjectId(getApplicationContext(), user.getObjectId());
                    MyApplication.getInstance().fetchConfig(false);
                    AppConfig.setUserName(getApplicationContext(), user.getUsername());
                    AppConfig.setPhoneNumber(getApplicationContext(),
                            (user.getMobilePhoneNumber() == null) ? "" : user.getMobilePhoneNumber());
                    AppConfig.setPassword(getApplicationContext(), password);
                    ToastUtil.showShortToastText(getApplicationContext(), "登录成功");
                    Intent data = new Intent();
                    // Returns an empty Intent with RESULT_OK so the calling screen knows the login
                    // succeeded.
                    setResult(RESULT_OK, data);
                    finish();
                } else {

                    switch (cme.getErrorCode()) {
                        case 9016:
                            ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接9016");
                            break;

                        case 9010:
                            ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接9010");
                            break;

                        case 500:
                            ToastUtil.showShortToastText(getApplicationContext(), "登录失败：请切换数据网络环境后重试");
                            break;

                        // Only codes 101 and 205 count toward the failure limit. Network and other
                        // errors leave the counter unchanged.
                        case 101:
                            MyApplication.getInstance().incrementRefreshCount();
                            ToastUtil.showShortToastText(getApplicationContext(), "登录失败：用户名或密码错误");
                            break;
                        case 205:
                            MyApplication.getInstance().incrementRefreshCount();
                            dismissDialog();
                            ToastUtil.showShortToastText(getApplicationContext(), "登录失败，用户名或密码错误");
                            break;

                        default:
                            // Any other code is shown to the user together with the exception
                            // message.
                            ToastUtil.showShortToastText(getApplicationContext(), "登录失败：code=" + cme.getErrorCode() + "，错误描述：" + cme.getMessage());
                            break;
                    }
                }
            }
        });
    }
}
