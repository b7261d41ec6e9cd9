/*
 * Password-change screen. initViews shows the current user's name and binds the confirm button to
 * submitPasswordChange, which validates the old and new passwords locally and then sends them with
 * CmobUser.requestUpdatePwd. Both UpdateListener callbacks dismiss the progress dialog first. On
 * success the new password is saved in AppConfig and RESULT_OK is returned; on failure the error
 * code is mapped to a toast. The progressDialog field is created lazily by showDialog and shared
 * with dismissDialog.
 */
package com.pelvivia.xy.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.listener.UpdateListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;

/**
 * 修改密码界面
 */
public class ModPasswordActivity extends BaseActivity {

    private EditText etOldPassword;
    private EditText etNewPassword;
    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_mod_password);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a current user the label keeps its layout text. submitPasswordChange checks for
        // the user again when the button is pressed.
        UserC user = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        if (user != null) {
            TextView tv_curusername = (TextView) findViewById(R.id.tv_curusername);
            tv_curusername.setText("当前用户：" + user.getUsername());
        }
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.INVISIBLE);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("修改密码");

        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });
        etOldPassword = (EditText) findViewById(R.id.et_password_old);
        etNewPassword = (EditText) findViewById(R.id.et_password_new);
    }

    private void submitPasswordChange() {
        // The checks run in order and stop at the first failure: logged-in user, non-empty old
        // password, non-empty new password, at least 6 characters, new differs from old. For
        // example, old "abc123" with new "abc12" fails on length before equality is checked.
        UserC user = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        if (user == null) {
            ToastUtil.showShortToastText(getApplicationContext(), "请先登录原账号");
            return;
        }
        String oldPassword = etOldPassword.getText().toString();
        if (StringUtils.isEmpty(oldPassword)) {
            ToastUtil.showShortToastText(getApplicationContext(), "请输入旧密码");
            return;
        }
        // Declared final so the anonymous listener can store it in AppConfig in onSuccess.
        final String newPassword = etNewPassword.getText().toString();
        if (StringUtils.isEmpty(newPassword)) {
            ToastUtil.showShortToastText(getApplicationContext(), "请输入新密码");
            return;
        }
        if (StringUtils.length(newPassword) < 6) {
            ToastUtil.showShortToastText(getApplicationContext(), "密码不能少于6位");
            return;
        }

        if (StringUtils.isEqual(newPassword, oldPassword)) {
            ToastUtil.showShortToastText(getApplicationContext(), "新密码必须与旧密码不一样");
            return;
        }
        showDialog("正在修改密码...", false);
        // The request takes its user id from AppConfig.getObjectId2, not from the user object read
        // above.
        CmobUser.requestUpdatePwd(getApplicationContext(), AppConfig.getObjectId2(getApplicationContext()), oldPassword, newPassword, new UpdateListener() {

            @Override
            public void onSuccess() {
                dismissDialog();
                ToastUtil.showShortToastText(getApplicationContext(), "密码修改成功");
                AppConfig.setPassword(getApplicationContext(), newPassword);
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                dismissDialog();
                // Codes 9010, 9015 and 9016 share one network toast and 210 shows the
                // wrong-old-password toast. Any other code shows the server message followed by
                // the code.
                switch (code) {
                    case 9010:
                    case 9015:
                    case 9016:
                        ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接");
                        break;
                    case 210:
                        ToastUtil.showShortToastText(getApplicationContext(), "旧密码不正确");
                        break;

                    default:
                        ToastUtil.showShortToastText(getApplicationContext(), "密码修改失败：" + msg + "(" + code + ")");
                        break;
                }
            }
        });
    }

    //提示对话框
    private MaterialDialog progressDialog;

    //关闭提示对话框
    @Override
    void dismissDialog() {
        // Dismisses only a dialog that exists and is showing, and drops any exception from dismiss
        // so the listener callback finishes.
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
            // Creates an indeterminate progress dialog on first use. Later calls reuse it with new
            // text and a new outside-touch cancel setting.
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

}
