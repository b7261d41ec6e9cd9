/*
 * Shows the order summary for the books whose ids arrive in the "bookIds" extra, lets the user
 * choose Alipay or WeChat Pay, and starts the payment through PayManager. onCreate loads the books
 * first and stops if loadBooks has finished the activity, then builds the views, which compute
 * totalPrice, and picks the default method from ConfigC. A pay tap checks login and build type,
 * may first query the previous order stored in MyApplication so it is not paid twice, and then
 * calls payOrder. Success reaches the caller as result code 100, from the existing-order dialog,
 * showPurchaseSuccess or a relayed child result.
 */
package com.pelvivia.xy.main.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.JsonElement;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.pay.permission.PermissionCallback;
import com.pelvivia.xy.main.pay.permission.PermissionRequest;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.pay.gateway.PayManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.DbManager;

public class PayConfirmActivity extends BaseActivity implements View.OnClickListener {
	//支付方式的控件
	private LinearLayout aliLayout;
	/**
	 * Both layouts are click targets for choosing the method and are hidden when ConfigC turns
	 * that method off.
	 */
	private LinearLayout weixinLayout;

	//控制选择支付方式
	private static final int ALI_PAY = 0;
	private static final int WEIXIN_PAY = 1;
	private int payType = 0; //默认支付方式为支付宝，配置隐藏支付宝时为微信

	/**
	 * Created in onCreate before initViews, which needs it to compute totalPrice; payOrder builds
	 * its own PayManager instead.
	 */
	private PayManager priceUtil;

	/**
	 * Amount charged, set once in initViews from the book count and passed unchanged to whichever
	 * payment call payOrder makes.
	 */
	private int totalPrice = 0;

	/**
	 * Null or empty means nothing to buy; loadBooks finishes the activity in that case and
	 * payOrder checks again.
	 */
	private List<Book> selectedBooks;

	/**
	 * Kept as a field so onRequestPermissionsResult and the rationale dialog reach the same
	 * request object that downloadApk built.
	 */
	private PermissionRequest permissionHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarDrawable(R.drawable.bg_statusbar);
		setContentView(R.layout.activity_pay_confirm);
		this.priceUtil = new PayManager(this);

		this.loadBooks();
		// loadBooks calls finish() when no books were found; returning here keeps initViews from
		// iterating a null list.
		if (isFinishing()) {
			return;
		}

		this.initViews();
		// Alipay is the default only if ConfigC shows it; otherwise WeChat is selected.
		selectPayType(ConfigC.isShowAliPay(this.getApplicationContext()) ? ALI_PAY : WEIXIN_PAY);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		ImageView backImageView = (ImageView) findViewById(R.id.back_iv);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.pay_btn).setOnClickListener(this);

		this.aliLayout = (LinearLayout) findViewById(R.id.liner_pay_ali);
		this.aliLayout.setOnClickListener(this);
		this.weixinLayout = (LinearLayout) findViewById(R.id.liner_pay_weixin);
		this.weixinLayout.setOnClickListener(this);

		this.aliLayout.setVisibility(ConfigC.isShowAliPay(this.getApplicationContext()) ? View.VISIBLE : View.GONE);
		this.weixinLayout.setVisibility(ConfigC.isShowWeiXinPay(this.getApplicationContext()) ? View.VISIBLE : View.GONE);

		String userName = AppConfig.getUserName(this.getApplicationContext());
		String phoneNumber = AppConfig.getPhoneNumber(this.getApplicationContext());
		// The phone number is appended only when it is set and differs from the user name, so a
		// phone-number login is not shown twice.
		if (!StringUtils.isEmpty(phoneNumber) && !StringUtils.isEqual(userName, phoneNumber)) {
			userName = userName + " 手机号:" + phoneNumber;
		}
		TextView usernameTextView = (TextView) this.findViewById(R.id.tv_username);
		usernameTextView.setText(userName);

		StringBuilder stringBuilder = new StringBuilder();
		for (Book book : this.selectedBooks) {
			stringBuilder.append(book.getName() + "、");
		}

		// Names are joined with a trailing "、" that truncate removes by keeping length - 1
		// characters: "A、B、" becomes "A、B".
		TextView bookNamesTextView = (TextView) this.findViewById(R.id.tv_books);
		bookNamesTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		((TextView) this.findViewById(R.id.tv_books)).setText(StringUtils.truncate(stringBuilder.toString(), stringBuilder.toString().length() - 1));

		bookNamesTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView tv = (TextView) v;
				// While the text can scroll, the parent is told not to intercept, so a drag
				// scrolls the book names instead of the page; ACTION_UP hands touches back to the
				// parent.
				if (isTextScrollable(tv)) {
					// If scrollable disable parent touch event.
					v.getParent().requestDisallowInterceptTouchEvent(true);

					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						// Re-Enable parent touch event once finished scrolling
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				// Returning false lets the TextView itself still handle the event and do the
				// scrolling.
				return false;
			}
		});

		// Same PayManager formula as PayActivity, fed the count minus one; the result is also the
		// amount on the pay button.
		this.totalPrice = priceUtil.calcInstallmentTotal(this.getApplicationContext(), this.selectedBooks.size() - 1);
		((TextView) this.findViewById(R.id.tv_money)).setText(selectedBooks.size() + "本" + this.totalPrice + "元");

		((TextView) this.findViewById(R.id.contact_tv)).setText("注：若付款后未自动解锁成功，请联系我们的在线客服或客服QQ：" + ConfigC.getKfQQ(this.getApplicationContext()));

		Button payBtn = (Button) this.findViewById(R.id.pay_btn);
		payBtn.setText("确认支付￥" + this.totalPrice);
	}

	private boolean isTextScrollable(TextView tv) {
		int offset = tv.getScrollY();
		// range is how far the laid-out text exceeds the visible area: text 300 px tall in a 200
		// px view with 20 px padding top and bottom gives 300 - 160 = 140.
		int range = tv.getLayout().getHeight() - (tv.getHeight() - tv.getCompoundPaddingTop() - tv.getCompoundPaddingBottom());
		boolean canScroll = false;
		if (range == 0) {
			canScroll = false;
		} else {
			// With range 140 and offset 0, offset < 139 holds, so the text counts as scrollable; a
			// zero range means all of it fits.
			if (offset > 0 || offset < range - 1) {
				canScroll = true;
			}
		}
		return canScroll;
	}

	/**
	 * 从数据包加载课本数据
	 */
	private void loadBooks() {
		try {
			// The ids are copied into an int array for the "in" clause; any exception while
			// reading or querying is printed and leaves selectedBooks unset, which the check below
			// handles.
			ArrayList<Integer> ids = this.getIntent().getIntegerArrayListExtra("bookIds");
			if (ids == null || ids.size() < 1) {
				ToastUtil.showShortToastText(this.getApplicationContext(), "所购课本为空");
				finish();
			}
			DbManager mDb = MyApplication.getInstance().getDb();
			int[] iIds = new int[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				iIds[i] = ids.get(i);
			}
			this.selectedBooks = mDb
					.selector(Book.class).where("id", "in", iIds).orderBy("id").findAll();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty result also finishes the activity; onCreate relies on isFinishing to notice
		// this.
		if (this.selectedBooks == null || this.selectedBooks.size() < 1) {
			ToastUtil.showShortToastText(this.getApplicationContext(), "所购课本为空");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relays a child's success code 100 to PayActivity, which passes it on in turn.
		if (resultCode == 100) {
			setResult(100);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.liner_pay_ali:
				selectPayType(ALI_PAY);
				break;
			case R.id.liner_pay_weixin:
				selectPayType(WEIXIN_PAY);
				break;
			case R.id.pay_btn:
				// A pay attempt needs a stored user name; without one the screen closes instead of
				// continuing.
				if (StringUtils.isEmpty(AppConfig.getUserName(this.getApplicationContext()))) {
					ToastUtil.showShortToastText(this.getApplicationContext(), "请先登录/注册账号");
					this.finish();
					return;
				}
				// Outside release builds WeChat Pay is refused, and the dialog offers the combined
				// APK download, or MoreBookActivity when ConfigC has no APK URL.
				if (!AppConfig.isReleaseBuild() && this.payType == WEIXIN_PAY) {
					new MaterialDialog.Builder(this).content("单本APP暂不支持微信支付，请下载安装整合版APP(13.5MB)后，到其购买该书").positiveText("立即下载").onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if (!StringUtils.isEmpty(ConfigC.getApkUrl(getApplicationContext()))) {
								downloadApk();
							} else {
								Intent intent = new Intent(PayConfirmActivity.this, MoreBookActivity.class);
								startActivity(intent);
							}
						}
					}).show();
					return;
				}
				// When a previous out_trade_no is stored and retries remain, that order is first
				// checked with the "order_query" cloud call so a finished payment is not charged
				// again.
				if (MyApplication.getInstance().hasOutTradeNo() && MyApplication.getInstance().canRetryPay()) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("out_trade_no", MyApplication.getInstance().getOutTradeNo());

						PayConfirmActivity.this.showDialog("正在校验订单...", false);
						CmobQuery.queryNormal(getApplicationContext(), obj, "order_query", new XListener() {
							@Override
							public void onSuccess(JsonElement s) {
								PayConfirmActivity.this.dismissDialog();
								LogUtil.log("PAY1", s.getAsJsonObject().get("real_fee").getAsString());
								double fee = StringUtils.toDouble(s.getAsJsonObject().get("real_fee").getAsString());
								// A real_fee of at least 8 is taken as a paid order: the saved
								// account logs in again, the stored number is cleared, and a
								// non-cancelable dialog returns result 100 when confirmed.
								if (fee >= 8) {
									MyApplication.getInstance().loginWithSavedAccount();
									MyApplication.getInstance().clearOutTradeNo();
									new MaterialDialog.Builder(PayConfirmActivity.this).title("发现已完成订单").content("上一次订单所购课本已解锁，请到我的页面查看，不要重复支付哦").positiveColor(Color.parseColor("#ffff4400")).positiveText("去查看").onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											PayConfirmActivity.this.setResult(100);
											PayConfirmActivity.this.finish();
										}
									}).cancelable(false).show();
								} else {
									// Otherwise the retry count goes up and a new payment starts;
									// the failure callback and the catch block below do the same.
									MyApplication.getInstance().incrementPayRetryCount();
									payOrder();
								}
							}

							@Override
							public void onFailure(int code, String msg) {
								LogUtil.log("PAY1", code + msg);
								PayConfirmActivity.this.dismissDialog();
								MyApplication.getInstance().incrementPayRetryCount();
								payOrder();
							}
						});
					} catch (Exception e) {
						MyApplication.getInstance().incrementPayRetryCount();
						payOrder();
					}
				} else {
					payOrder();
				}
				break;
		}
	}

	private void payOrder() {
		PayManager payManager = new PayManager(this);
		if (this.selectedBooks != null && this.selectedBooks.size() > 0) {
			StringBuilder bookIdBuilder = new StringBuilder();
			for (int i = 0; i < this.selectedBooks.size(); i++) {
				// Each id is wrapped as "$id#", so books 3 and 7 give the trade number "$3#$7#".
				bookIdBuilder.append("$" + this.selectedBooks.get(i).getId() + "#");
			}
			String body =  "好爸妈教材";
			// The order body is the book's name for one book, or the base title plus the count,
			// e.g. "好爸妈教材2本" for two.
			if (this.selectedBooks.size() == 1) {
				body = this.selectedBooks.get(0).getName();
			} else {
				body += this.selectedBooks.size()+"本";
			}
			String outTradeNo = bookIdBuilder.toString();
			// attach joins getObjectId2, the trade number and the user name with "-".
			String attach = AppConfig.getObjectId2(this.getApplicationContext()) + "-" + outTradeNo + "-" + AppConfig.getUserName(this.getApplicationContext());

			// A payType other than the two constants falls to default and starts no payment.
			switch (this.payType) {
				case ALI_PAY:
					payManager.payWithAlipay(this.totalPrice, outTradeNo, body, attach);
					break;
				case WEIXIN_PAY:
					payManager.payWithWechat(this.totalPrice, outTradeNo, body, attach);
					break;
				default:
					break;
			}
		} else {
			ToastUtil.showShortToastText(this.getApplicationContext(), "所购课本为空");
			finish();
		}
	}

	private void downloadApk() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Either storage permission being granted is enough to download straight to heji.apk
			// in the download directory.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					|| android.support.v4.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				FileUtil.downloadWithProgress(this, FileUtil.getDownloadDir(this) + "heji.apk", ConfigC.getApkUrl(getApplicationContext()));
			} else {
				// Request code 1 must match the check in onRequestPermissionsResult, which
				// forwards results to this helper.
				permissionHelper = PermissionRequest.with(this)
						.setRequestCode(1)
						.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
						.setCallback(new PermissionCallback() {
							@Override
							public void onGranted() {
								FileUtil.downloadWithProgress(PayConfirmActivity.this, FileUtil.getDownloadDir(PayConfirmActivity.this) + "heji.apk", ConfigC.getApkUrl(getApplicationContext()));
							}

							@Override
							public void onDenied() {
								ToastUtil.showLongToastText(getApplicationContext(), "您已拒绝了访问SD卡权限，无法下载整合版APP了，请到手机设置里打开");
							}

							@Override
							public void onShowRationale(final String[] permissions) {
								final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(PayConfirmActivity.this)
										.setTitle("提示")
										.setMessage("下载安装整合版APP需要拥有SD卡访问权限，拒绝后无法安装了喔")
										.setPositiveButton(PayConfirmActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Once the rationale is accepted the request is
												// repeated with the rationale ignored, so this
												// dialog is not shown again.
												permissionHelper.setIgnoreRationale(true);
												permissionHelper.request();
											}
										});
								builder.create().show();
							}
						})
						.request();
			}
		} else {
			// Below Android M runtime permissions do not apply, so the download starts at once.
			FileUtil.downloadWithProgress(this, FileUtil.getDownloadDir(this) + "heji.apk", ConfigC.getApkUrl(getApplicationContext()));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			if (permissionHelper != null) {
				permissionHelper.onRequestPermissionsResult(permissions, grantResults);
			}
		}
	}

	/**
	 * 选择支付方式。包括微信支付、支付宝支付
	 *
	 * @param payType 支付方式
	 */
	private void selectPayType(int payType) {
		// payType is stored before the switch; only ALI_PAY and WEIXIN_PAY update the check icons.
		this.payType = payType;
		switch (payType) {
			case ALI_PAY:
				((ImageView) findViewById(R.id.iv_pay_ali)).setImageResource(R.drawable.check_selected);
				((ImageView) findViewById(R.id.iv_pay_weixin)).setImageResource(R.drawable.check_unselected);
				break;
			case WEIXIN_PAY:
				((ImageView) findViewById(R.id.iv_pay_ali)).setImageResource(R.drawable.check_unselected);
				((ImageView) findViewById(R.id.iv_pay_weixin)).setImageResource(R.drawable.check_selected);
				break;
		}
	}

	//显示购买成功弹窗
	public void showPurchaseSuccess() {
		// The dialog cannot be cancelled, so its button is the only way out, returning result 100
		// like the existing-order path.
		new MaterialDialog.Builder(this).title("购买成功").content("您的账号：（" + AppConfig.getUserName(this.getApplicationContext()) + "）已永久绑定所购课本，卸载重装或换机后请登录您当前购买账号即可自动解锁").positiveColor(Color.parseColor("#ffff4400")).positiveText("记住了").onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				PayConfirmActivity.this.setResult(100);
				PayConfirmActivity.this.finish();
			}
		}).cancelable(false).show();
	}
}
