/*
 * Lets the signed-in user replace the phone number bound to the account. The send button runs
 * sendSmsCode, which queries the user table for the typed number and, only when no row uses it,
 * calls requestSmsCode to start the resend countdown and store the returned exp and token in
 * preferences. The bind button runs verifySmsCode, which needs those stored values and, when the
 * server confirms the code for the same number, calls bindPhone. bindPhone updates the server
 * record, patches the cached user JSON and finishes with RESULT_OK.
 */
package com.pelvivia.xy.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.gson.JsonElement;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.ResendTimer;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;

/**
 * 修改(关联)用户手机
 */

public class ModPhoneActivity extends BaseActivity {

	/** 短信timer */
	private ResendTimer smsTimer;
	
	private Button btnSend;
	private Button btnBind;
	private EditText etPhone;
	private EditText etVerifyCode;
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarDrawable(R.drawable.bg_statusbar);
		setContentView(R.layout.activity_mod_phone);
		initViews();
	}

	@Override
	void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
	}

	@Override
	void showDialog(String message, boolean hasCancel) {
		try {
			if (progressDialog == null) {
				progressDialog = new MaterialDialog.Builder(this).content(message).progress(true, 0).show();
			} else {
				progressDialog.setContent(message);
				progressDialog.setCanceledOnTouchOutside(hasCancel);
				progressDialog.show();
			}
		} catch (Exception e) {
		}
	}
	
	private MaterialDialog progressDialog;

	private void initViews() {
		findViewById(R.id.iv_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Labels come from the locally cached current user; with no user both labels keep their
		// layout text. The verified flag is null-checked before unboxing.
		UserC user = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
		if (user != null) {
			TextView tvCurUserName = (TextView) findViewById(R.id.tv_curusername);
			tvCurUserName.setText("当前用户：" + user.getUsername());
			
			if (user.getMobilePhoneNumberVerified()!=null && user.getMobilePhoneNumberVerified()) {
				TextView tvCurPhone = (TextView) findViewById(R.id.tv_curphone);
				tvCurPhone.setText("当前绑定手机号：" + user.getMobilePhoneNumber());
			} else {
				TextView tvCurPhone = (TextView) findViewById(R.id.tv_curphone);
				tvCurPhone.setText("当前没有绑定手机号");
			}
		}

		TextView tvRight = (TextView) findViewById(R.id.tv_right);
		tvRight.setVisibility(View.INVISIBLE);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("更改手机号");

		btnSend = (Button) findViewById(R.id.btn_send1);
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSmsCode();
			}

		});

		btnBind = (Button) findViewById(R.id.btn_bind1);
		btnBind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				verifySmsCode();
			}

		});

		etPhone = (EditText) findViewById(R.id.et_phone);
		etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
		etPassword = (EditText) findViewById(R.id.et_password);

	}

	/**
	 * 发送短信验证码
	 */
	private void sendSmsCode() {
		// The checks run in order (signed-in user, number format, differs from the current
		// number), and each one stops with a toast before any network call.
		UserC user = CmobUser.getCurrentUser(getApplicationContext(),UserC.class);
		if (user == null) {
			ToastUtil.showShortToastText(getApplicationContext(), "请先登录原账号");
			return;
		}

		final String phone = etPhone.getText().toString();
		if (!StringUtils.isMobileNumber(phone)) {
			ToastUtil.showShortToastText(getApplicationContext(), "手机号格式不正确");
			return;
		}

		// 剔除掉原手机号
		if (StringUtils.isEqual(phone, user.getMobilePhoneNumber())) {
			ToastUtil.showShortToastText(getApplicationContext(), "该手机号不需要重新绑定");
			return;
		}
		// 判断手机是否已被注册
		String sql = "select username from [User] where mobilePhoneNumber='"+phone+"'";
		// A non-empty result means another account already holds the number, so no code is sent;
		// an empty result moves on to requestSmsCode.
		CmobQuery<UserC> query = new CmobQuery<UserC>();

		showDialog("正在发送短信验证码...", false);
		query.doSQLQuery(getApplicationContext(), sql, new SQLQueryListener<UserC>() {

			@Override
			public void done(CmobQueryResult<UserC> result, CmobException e) {
				if (e == null) {
					if (result.getResults().size() > 0) {
						dismissDialog();
						ToastUtil.showShortToastText(getApplicationContext(), "该手机号已被注册,可直接登录");
					} else {
						dismissDialog();
						requestSmsCode(phone);
					}
				} else {
					dismissDialog();
					ToastUtil.showShortToastText(getApplicationContext(), "查询用户失败：" + e.getErrorCode() + e.getMessage());
				}
			}
		});
	}

	private void requestSmsCode(final String phone) {
		// The span from config is in seconds and is converted to milliseconds with one-second
		// ticks, e.g. a span of 60 gives 60000 ms. The timer starts before the request is sent,
		// and onFailure resets it.
		smsTimer = new ResendTimer(ConfigC.getSmsSendSpan(getApplicationContext())*1000, 1000, btnSend);
		smsTimer.start();
		
		CmobQuery.requestSMSCode(getApplicationContext(), phone, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				// verifySmsCode later reads exp and token back and sends them with the typed code,
				// so without this save verification is refused.
				PrefsUtil.putString2(getApplicationContext(), "exp", data.getAsJsonObject().get("exp").getAsString());
				PrefsUtil.putString2(getApplicationContext(), "token", data.getAsJsonObject().get("token").getAsString());
				ToastUtil.showShortToastText(getApplicationContext(), "验证码发送成功");
			}

			@Override
			public void onFailure(int code, String msg) {
				ToastUtil.showShortToastText(getApplicationContext(), "验证码发送失败");
				smsTimer.reset();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelled and cleared so the countdown started in requestSmsCode does not outlive this
		// screen.
		if (smsTimer != null) {
			smsTimer.cancel();
			smsTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * 验证短信验证码是否正确以及是否有效
	 */
	private void verifySmsCode() {
		// Only emptiness is checked here; validity is decided by the server and by the later match
		// against the number it returns.
		final String phone = etPhone.getText().toString();
		final String verifyCode = etVerifyCode.getText().toString();
		if (StringUtils.isEmpty(phone)) {
			ToastUtil.showShortToastText(getApplicationContext(), "手机号码不能为空");
			return;
		}
		if (StringUtils.isEmpty(verifyCode)) {
			ToastUtil.showShortToastText(getApplicationContext(), "验证码不能为空");
			return;
		}
		showDialog("正在验证短信验证码...", false);
		String exp = PrefsUtil.getString(getApplicationContext(), "exp", "");
		String token = PrefsUtil.getString(getApplicationContext(), "token", "");
		// Without an exp and token saved by a successful send, the code is reported as wrong
		// without any network call.
		if (StringUtils.isEmpty(exp) || StringUtils.isEmpty(token)) {
			dismissDialog();
			ToastUtil.showShortToastText(getApplicationContext(), "验证码错误");
			return;
		}
		CmobQuery.verifySmsCode(getApplicationContext(), phone, verifyCode, exp, token, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				dismissDialog();
				// The number echoed by the server must equal the typed one, so a code verified for
				// another number does not bind.
				String mobile = data.getAsJsonObject().get("mobilePhoneNumber").getAsString();
				if (StringUtils.isEqual(phone, mobile)) {
					bindPhone(phone);
				} else {
					ToastUtil.showShortToastText(getApplicationContext(), "验证失败");
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				dismissDialog();

				// 207 and 208 get their own messages; every other code is shown together with its
				// description.
				if (code == 207) {
					ToastUtil.showShortToastText(getApplicationContext(), "验证码错误");
				} else if (code == 208) {
					ToastUtil.showShortToastText(getApplicationContext(), "验证码超时");
				} else {
					ToastUtil.showShortToastText(getApplicationContext(), "验证失败：code=" + code + "，错误描述：" + msg);
				}
			}
		});
	}

	private void bindPhone(final String phone) {
		// newUser carries only the fields to change and is applied to the current user's objectId.
		final UserC newUser = new UserC();
		newUser.setMobilePhoneNumber(phone);
		newUser.setMobilePhoneNumberVerified(true);
		final UserC user = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);

		if (user != null) {
			// 老号码保存起来为是
			newUser.setOldPhoneNumbers(StringUtils.nullToEmpty(user.getOldPhoneNumbers()) + user.getMobilePhoneNumber() + ";");
			// The previous number is appended to a semicolon-separated history, e.g. history "A;"
			// and current "B" give "A;B;".
			newUser.update(getApplicationContext(), user.getObjectId(), new UpdateListener() {
				@Override
				public void onSuccess() {
					// After the server accepts, the cached user is patched the same way and
					// re-serialized under "user", so later reads of the local user see the new
					// number. RESULT_OK is then returned to the caller.
					AppConfig.setPhoneNumber(getApplicationContext(), phone);

					user.setOldPhoneNumbers(StringUtils.nullToEmpty(user.getOldPhoneNumbers()) + user.getMobilePhoneNumber() + ";");
					user.setMobilePhoneNumber(phone);
					user.setMobilePhoneNumberVerified(true);
					PrefsUtil.putString2(getApplicationContext(), "user", JsonMapper.toJson(user));
					ToastUtil.showShortToastText(getApplicationContext(), "手机号码绑定成功");
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish();
				}

				@Override
				public void onFailure(int code, String msg) {
					if (code == 101) {
						ToastUtil.showShortToastText(getApplicationContext(), "手机号码绑定失败，该用户不存在");
					} else {
						ToastUtil.showShortToastText(getApplicationContext(), "手机号码绑定失败:" + code + msg);
					}
				}
			});
		} else {
			// With no cached user nothing is sent, and the login screen opens on top while this
			// screen stays open.
			ToastUtil.showShortToastText(getApplicationContext(), "当前用户为空，请先注册/登录");
			Intent intent = new Intent(ModPhoneActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}
}
