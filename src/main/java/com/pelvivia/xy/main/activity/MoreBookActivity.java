/*
 * Shows a web page whose URL comes from ConfigC in an AdvancedWebView and turns its download
 * requests into app installs. The activity is the view's listener: page start and finish toggle
 * the progress bar, and page errors show a network toast. A download request first obtains storage
 * permission, then downloadApk fetches the file with xUtils into the app file directory.
 * installApk starts the installer directly or, on API 26+ without install permission, opens the
 * unknown-sources settings and retries from onActivityResult using the saved apkFile.
 * downloadWithFallback and enqueueSystemDownload provide a route through the system
 * DownloadManager.
 */
package com.pelvivia.xy.main.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.pay.permission.PermissionCallback;
import com.pelvivia.xy.main.pay.permission.PermissionRequest;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.util.CrashHandler;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.ProgressCallback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 活动
 */

public class MoreBookActivity extends BaseActivity implements AdvancedWebView.Listener {
	/**
	 * Request code for the unknown-sources settings screen; onActivityResult uses it to tell that
	 * return apart from results meant for the web view.
	 */
	private static final int REQUEST_INSTALL_PERMISSION = 100;
	/**
	 * Set when a download succeeds and kept so onActivityResult can install it after the user
	 * grants install permission.
	 */
	private File apkFile;

	private AdvancedWebView webView;
	private ProgressBar progressBar;

	// 动态授权使用
	private PermissionRequest permissionRequester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarDrawable(R.drawable.bg_statusbar);
		setContentView(R.layout.activity_morebook);

		initWebView();
	}

	private void initWebView() {
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		// setListener registers this activity for the page, error and download callbacks below.
		webView = (AdvancedWebView) findViewById(R.id.webview);
		webView.setListener(this, this);
		webView.loadUrl(ConfigC.getMoreBookApkUrl(getApplicationContext()));
		// Before KitKat, images are turned off during loading (see below) and switched on here
		// once the page finishes, so text appears first.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					// Android 4.4
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
			}

		});

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);

		setting.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
		setting.setLoadWithOverviewMode(true);// 和setUseWideViewPort(true)一起解决网页自适应问题
		setting.setBuiltInZoomControls(true);// 启用内置缩放
		setting.setSupportZoom(true);
		setting.setDisplayZoomControls(false);

		// 4.4及以上直接加载图片，否则在页面加载完成后再加载
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setting.setLoadsImagesAutomatically(true);
		} else {
			setting.setLoadsImagesAutomatically(false);
		}

		/* web视图使用软件渲染 */
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// The web view is paused, resumed and destroyed together with the activity through these
		// lifecycle forwards.
		webView.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		webView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Android 8.0以上，安装应用需用户允许,授权后回调安装
		if (requestCode == REQUEST_INSTALL_PERMISSION) {
			// Installs only if the user actually granted the permission in settings; returning
			// without granting does nothing.
			if (getPackageManager().canRequestPackageInstalls()) {
				installApk(apkFile);
			}
		} else {
			// Other results, such as a page's file chooser, belong to the web view.
			webView.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when the view has no earlier page to return to.
		if (!webView.onBackPressed()) {
			return; // WebView handled the hardware key to navigate back
		}
		super.onBackPressed();
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(String url) {
		progressBar.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onExternalPageRequest(String url) {
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接");
	}

	@Override
	public void onDownloadRequested(final String url, final String suggestedFilename, final String mimeType, long contentLength,
			String contentDisposition, String userAgent) {
		// Permission is requested only on API 23+ when both storage permissions are missing;
		// otherwise the download starts at once. The result arrives through
		// onRequestPermissionsResult, which hands it to permissionRequester.
		if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
			permissionRequester = PermissionRequest.with(this)
					.setRequestCode(REQUEST_STORAGE)
					.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE )
					.setCallback(new PermissionCallback() {
						@Override
						public void onGranted() {
							downloadApk(url, suggestedFilename);
						}

						@Override
						public void onDenied() {
							ToastUtil.showLongToastText(getApplicationContext(), "您已拒绝了访问SD卡权限，无法下载课本了，请到手机设置里打开");
						}

						@Override
						public void onShowRationale(final String[] permissions) {
							AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(MoreBookActivity.this)
									.setTitle("提示")
									.setMessage("下载课本需要拥有SD卡写入权限，拒绝后无法下载课本了喔")
									.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// 忽略说明后再次申请权限
											permissionRequester.setIgnoreRationale(true);
											permissionRequester.request();
										}
									});
							builder.create().show();
						}
					}).request();
			return;
		} else {
			downloadApk(url, suggestedFilename);
		}
	}

	/**
	 * 安装apk
	 * 
	 * @param file
	 */
	private void installApk(File file) {
		// Android 8.0以上，安装应用需用户允许
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26, a missing install permission sends the user to this app's
			// unknown-sources page, and the install resumes in onActivityResult.
			if (getPackageManager().canRequestPackageInstalls()) {
				AppUtils.installApk(MoreBookActivity.this, file);
			} else {
				Uri packageUri = Uri.parse("package:" + getPackageName());
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
				startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
			}
		} else {
			AppUtils.installApk(MoreBookActivity.this, file);
		}
	}

	private void downloadApk(String url, String fileName) {
		// A determinate 0-100 dialog that the user cannot dismiss; the terminal callbacks close
		// it.
		final MaterialDialog progressDialog = new MaterialDialog.Builder(this).title(R.string.apk_progress_tittle).progress(false, 100, false).cancelable(false)
				.canceledOnTouchOutside(false).show();
		RequestParams params = new RequestParams(url);
		// Saved in the app file directory as the suggested name plus ".apk", e.g. "book" becomes
		// "book.apk".
		params.setSaveFilePath(FileUtil.getFileDir(getApplicationContext()) + fileName + ".apk");
		x.http().get(params, new ProgressCallback<File>() {

			@Override
			public void onSuccess(File result) {
				progressDialog.dismiss();
				// Stored in the field before installing, because installApk may defer the install
				// to onActivityResult.
				apkFile = result;
				installApk(apkFile);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				progressDialog.dismiss();
				try {
					// On failure the download provider's app settings page is opened; any failure
					// to open it is ignored.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:com.android.providers.downloads"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MoreBookActivity.this.startActivity(intent);
				} catch (Exception e) {
				}
			}

			@Override
			public void onCancelled(CancelledException cex) {
				progressDialog.dismiss();
			}

			@Override
			public void onFinished() {
				// onFinished also dismisses, so the dialog closes whichever terminal callback ran.
				progressDialog.dismiss();
			}

			@Override
			public void onWaiting() {
				// Waiting and started set the fixed values 1 and 2 so the bar moves before any
				// bytes arrive.
				progressDialog.setProgress(1);
				LogUtil.log("download", "waiting");
			}

			@Override
			public void onStarted() {
				progressDialog.setProgress(2);
				LogUtil.log("download", "start");
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				// Integer division: 3000 of 200000 bytes gives 1 and 7000 gives 3. Values of 2 or
				// less are skipped so the bar does not fall below the start marker.
				long percent = current * 100 / total;
				if (percent > 2) {
					progressDialog.setProgress((int) percent);
				}
				LogUtil.log("download", "progress:" + percent);
			}

		});
	}

	/**
	 * 自带下载器方式
	 * 
	 * @param url
	 * @param mimetype
	 */
	@SuppressWarnings("unused")
	private void downloadWithFallback(String url, String mimetype) {
		// If the DownloadManager cannot enqueue, the page reloads from the alternate config URL,
		// the link is copied to the clipboard for a browser, and a report goes through
		// CrashHandler. Any exception takes the same reload-and-report path with a retry toast.
		try {
			if (enqueueSystemDownload(url, mimetype)) {
				ToastUtil.showLongToastText(getApplicationContext(), "开始下载…请到系统通知栏查看");
				LogUtil.log("MoreBook", "Download:" + StringUtils.getUrlFileName(url));
			} else {
				ToastUtil.showLongToastText(getApplicationContext(), "系统下载器未开启，请粘贴已复制的下载链接到浏览器打开");
				webView.loadUrl(ConfigC.getMoreBookUrl(getApplicationContext()));
				ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("text", url);
				clipboardManager.setPrimaryClip(clipData);

				CrashHandler.sendCrashReport("系统下载器未开启:" + url, getApplicationContext());
			}
		} catch (Exception e) {
			ToastUtil.showLongToastText(getApplicationContext(), "请重试");
			webView.loadUrl(ConfigC.getMoreBookUrl(getApplicationContext()));
			CrashHandler.sendCrashReport("自带下载出错:" + e.getMessage(), getApplicationContext());
		}
	}

	// This method attempts to use the Download Manager.
	// If Download Manager is disabled, it returns False.
	private boolean enqueueSystemDownload(String url, String mimetype) {
		// On Honeycomb and later the request keeps a notification until completion and takes its
		// title from the book table. The saved file name is the mimetype argument.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setTitle(getApkDisplayName(mimetype));
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mimetype);
		final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		try {
			try {
				// A SecurityException on the first enqueue triggers one retry with a plain visible
				// notification; if that also throws, the method returns false.
				dm.enqueue(request);
				return true;
			} catch (SecurityException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				}
				try {
					dm.enqueue(request);
					return true;
				} catch (SecurityException ex) {
				}
			}
			return false;
		}catch (IllegalArgumentException e){
			// 系统下载器被禁用时，打开其设置页

			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:com.android.providers.downloads"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e1) {
			}
			return false;

		}
	}

	private String getApkDisplayName(String mimetype) {
		// Scans all stored Book rows and uses the first whose local path flag matches mimetype,
		// giving its name plus ".apk". With no rows, no match or a database error, mimetype itself
		// is returned.
		MyApplication application = MyApplication.getInstance();
		DbManager db = application.getDb();

		String result = mimetype;
		try {
			List<Book> books = db.selector(Book.class).findAll();
			if (books != null && books.size() > 0) {
				for (Book book : books) {
					if (StringUtils.matchesLocalPath(mimetype, book.getLocalPathFlag())) {
						result = book.getName() + ".apk";
						break;
					}
				}

			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are forwarded only for storage requests with a requester already created, so it
		// can resolve the callback set in onDownloadRequested.
		if (requestCode == REQUEST_STORAGE && permissionRequester != null) {
			permissionRequester.onRequestPermissionsResult(permissions, grantResults);
		}
	}
}
