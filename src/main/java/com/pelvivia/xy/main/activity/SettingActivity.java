/*
 * Runs the "我的" settings screen: it shows the signed-in account's name, phone binding and
 * purchased-book count, and sends each row tap to the login, password, phone, feedback, help or
 * about screens. refreshUI reads the current user from the Cmob SDK and the stored purchase codes
 * again. It runs on create, on every dispatched event, on a new intent, on an OK activity result,
 * and after logout or a successful account refresh. refreshAccount logs in again with the stored
 * credentials, checks the device limit, saves the returned flag and object id, then fetches books.
 * purchasedCodes is filled by refreshUI and later split by showPurchasedBooks to look up book
 * names in the local database.
 */
package com.pelvivia.xy.main.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.LoginListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.MarketUtils;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.util.BadgeView;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.util.HuanXinHelper;
import com.pelvivia.xy.main.util.EventDispatcher;
import com.pelvivia.xy.main.util.EventListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;

/**
 * 设置.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,EventListener {

    /**
     * Badge drawn on the feedback label by HuanXinHelper.updateBadge on each refreshUI.
     */
    private BadgeView badgeView;
    private TextView usernameText,changePasswordText,phoneNumberText,changePhoneText,purchasedText,ratingText;
    private ImageView usernameArrow,phoneArrow;
    /**
     * Starts empty and is overwritten only by refreshUI while a user is signed in. The logged-out
     * branch of refreshUI does not clear it, so it keeps the last decrypted value.
     */
    private String purchasedCodes="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);

        setContentView(R.layout.activity_setting);
        badgeView = new BadgeView(this);//需在refreshUI()之前初始化，否则会空指针

        initViews();

        refreshUI();
        // Registered after the first refreshUI and removed in onDestroy. Keep the two calls paired
        // so events stop reaching this screen once it is destroyed.
        EventDispatcher.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(String event, Object data) {
        // The event name and data are ignored; any event triggers a full refresh.
        refreshUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the existing instance is reused, onCreate does not run again, so the screen is
        // refreshed here instead.
        refreshUI();
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.iv_left)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvRight = ((TextView) findViewById(R.id.tv_right));
        // INVISIBLE keeps the text's layout space while the refresh icon takes over the right-hand
        // slot.
        tvRight.setVisibility(View.INVISIBLE);

        ImageView refreshBtn = (ImageView) findViewById(R.id.iv_right);
        refreshBtn.setVisibility(View.VISIBLE);
        refreshBtn.setImageResource(R.drawable.refresh);
        // Clicks on the refresh icon reach onClick under R.id.iv_right, which calls
        // refreshAccount(false).
        refreshBtn.setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_title)).setText("我的");
        findViewById(R.id.row_about).setOnClickListener(this);
        findViewById(R.id.row_help).setOnClickListener(this);
        findViewById(R.id.row_feedback).setOnClickListener(this);
        findViewById(R.id.row_exit).setOnClickListener(this);
        findViewById(R.id.row_delete_user).setOnClickListener(this);
        findViewById(R.id.row_username).setOnClickListener(this);
        findViewById(R.id.row_phoneNumber).setOnClickListener(this);
        findViewById(R.id.row_hasBooks).setOnClickListener(this);
        // Hidden and given no click listener, unlike the rows above.
        findViewById(R.id.row_rating).setVisibility(View.GONE);

        ratingText=(TextView)findViewById(R.id.tv_rating);
        ratingText.setText("帮我们评分");
        usernameText=(TextView)findViewById(R.id.tv_username);
        phoneNumberText=(TextView)findViewById(R.id.tv_phoneNumber);
        purchasedText=(TextView)findViewById(R.id.tv_hasBooks);
        findViewById(R.id.tv_buy_book).setVisibility(View.GONE);
        findViewById(R.id.iv_buy_book).setVisibility(View.VISIBLE);
        changePasswordText=(TextView)findViewById(R.id.tv_username_modpwd);
        changePhoneText=(TextView)findViewById(R.id.tv_phoneNumber_mod);

        usernameArrow=(ImageView)findViewById(R.id.iv_username_arrow);
        phoneArrow=(ImageView)findViewById(R.id.iv_phoneNumber_arrow);
    }

    private void refreshUI() {
        LogUtil.log("bmob","refreshUI");
        // Runs before the user check, so the feedback badge updates even when nobody is signed in.
        HuanXinHelper.getInstance().updateBadge(this,badgeView, findViewById(R.id.tv_feedback), 21,false);
        // Null means no signed-in session; every label below is chosen from this one read.
        UserC user = CmobUser.getCurrentUser(this.getApplicationContext(),UserC.class);
        if(user!=null){
            usernameText.setText(user.getUsername());
            usernameArrow.setVisibility(View.GONE);
            changePasswordText.setVisibility(View.VISIBLE);
            // The getMobilePhoneNumberVerified null check must stay ahead of the boolean test,
            // because unboxing a null Boolean would throw. A number is shown only when it is
            // non-empty and verified is true.
            if(!StringUtils.isEmpty(user.getMobilePhoneNumber()) && user.getMobilePhoneNumberVerified()!=null && user.getMobilePhoneNumberVerified()){
                phoneNumberText.setText(StringUtils.maskPhoneNumber(user.getMobilePhoneNumber()));
                phoneArrow.setVisibility(View.GONE);
                changePhoneText.setVisibility(View.VISIBLE);
            }else{
                phoneNumberText.setText("绑定手机号");
                phoneArrow.setVisibility(View.VISIBLE);
                changePhoneText.setVisibility(View.GONE);
            }
            // Decrypts the stored Cmob flag with the stored user name as the other argument.
            // refreshAccount saves a new flag before calling refreshUI, so this always reads the
            // latest flag.
            purchasedCodes= AesUtil.decryptWithDefaultIv(AppConfig.getUserName(this.getApplicationContext()),AppConfig.getCmobFlag( this.getApplicationContext()));
            // When the decrypted text contains this fixed marker string, every book counts as
            // unlocked and no count is shown.
            if(StringUtils.contains(purchasedCodes,"1!nwoolfchuanxy2@")) {
                purchasedText.setText("您已全部解锁");
            }else {
                // The label is the part count of purchasedCodes split on "$", followed by 本. If
                // countParts counts segments, "a1$a2$a3" gives 3本.
                purchasedText.setText(StringUtils.countParts(purchasedCodes, "$") + "本");
            }

        }else{
            // Logged-out state: these labels and arrows are the reverse of the signed-in branch,
            // and the purchased label is blanked.
            usernameText.setText("我要登录/注册");
            usernameArrow.setVisibility(View.VISIBLE);
            changePasswordText.setVisibility(View.GONE);
            phoneNumberText.setText("绑定手机号");
            phoneArrow.setVisibility(View.VISIBLE);
            changePhoneText.setVisibility(View.GONE);
            purchasedText.setText("");
        }
    }

    /**
     * silent suppresses only the success toasts; the login prompt, device-limit and error toasts
     * still show.
     */
    private void refreshAccount(boolean silent){
        // When checkManualRefreshLimit returns true, no network call is made and the UI is not
        // redrawn. A success toast ("刷新成功1") is still shown unless silent.
        if(MyApplication.getInstance().checkManualRefreshLimit()){
            if(!silent){
                ToastUtil.showShortToastText(getApplicationContext(),"刷新成功1");
            }
            return;
        }

        // Both a stored user name and a stored password are required. Otherwise LoginActivity
        // opens with request code 1, and its OK result redraws the screen through
        // onActivityResult.
        if(StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext())) || StringUtils.isEmpty(AppConfig.getPassword(getApplicationContext()))){
            ToastUtil.showShortToastText(getApplicationContext(),"请先登录");
            startActivityForResult(new Intent(this,LoginActivity.class), 1);
            return;
        }

        // The login is asynchronous: this method returns before done runs, so nothing after the
        // call may rely on the saved flag.
        CmobUser.loginByAccount(getApplicationContext(), AppConfig.getUserName(getApplicationContext()), AppConfig.getPassword(getApplicationContext()), new LoginListener() {
            @Override
            public void done(Object user, CmobException e) {
                // The result is cast to UserC here; handleLoginResult checks e before it touches
                // user.
                handleLoginResult((UserC)user,e);
            }

            public void handleLoginResult(UserC user, CmobException e) {
                if (e == null) {
                    /**
                     * 检查登陆设备数量
                     */
                    if (user.getDeviceNum() > ConfigC.getBindDeviceNumMax(getApplicationContext())
                            && !StringUtils.contains(user.getDeviceIds(),DeviceInfo.getDeviceId())
                            && !user.getNLDN()) {
                        // Reached only when three things hold: the account's device count is above
                        // the configured maximum, this device's id is not in the account's id
                        // string, and getNLDN is false. For example, with a max of 2, 3 devices,
                        // an unlisted id and NLDN false, the session is logged out.
                        ToastUtil.showLongToastText(getApplicationContext(), getString(R.string.login_device_num_limit_tip));
                        MyApplication.getInstance().logout();
                    }else {
                        // The date, flag and object id are saved before refreshUI at the end of
                        // this branch. refreshUI decrypts the flag just written here.
                        ConfigC.setLastRefreshDateUser(getApplicationContext(), DateUtils.today());
                        AppConfig.setCmobFlag(getApplicationContext(),user.getNwoolfflagNew());
                        AppConfig.setObjectId(getApplicationContext(),user.getObjectId());
                        if(!silent){
                            ToastUtil.showShortToastText(getApplicationContext(),"刷新成功");
                        }
                        MyApplication.getInstance().refreshDeviceId(user.getObjectId(), user.getCurDeviceId());
                        MyApplication.getInstance().fetchBooks();
                        refreshUI();
                    }
                } else {
                    // With 101 or 205 the session is dropped and login reopens. With 403 the
                    // process exits. With 9016 or 9010 only a network hint is shown. Any other
                    // code is shown with its message.
                    switch (e.getErrorCode()) {
                        case 101:
                        case 205:
                            ToastUtil.showLongToastText(getApplicationContext(), "密码可能被修改，请重新登录");
                            MyApplication.getInstance().logout();
                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 1);
                            break;
                        case 403:
                            // Ends the whole app process rather than just this screen.
                            System.exit(0);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            break;
                        case 9016:
                        case 9010:
                            ToastUtil.showShortToastText(getApplicationContext(), "请检查您的网络连接");
                            break;
                        default:
                            ToastUtil.showShortToastText(getApplicationContext(), "刷新失败：code=" + e.getErrorCode() + "，错误描述：" + e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Every child here is started with code 1, and only an OK
        // result redraws the screen.
        if(resultCode==RESULT_OK) {
            refreshUI();
        }
    }

    @Override
    public void onClick(View v) {
        // Read again on each click, so each branch acts on the current session rather than on what
        // the labels last showed.
        UserC user = CmobUser.getCurrentUser(getApplicationContext(),UserC.class);
        Intent intent = null;
        AlertDialogWrapper.Builder builder = null;
        switch (v.getId()) {
            case R.id.row_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.row_phoneNumber:
                //检查验证码
                if(user!=null && user.getMobilePhoneNumber()!=null && user.getMobilePhoneNumberVerified()!=null
                        && StringUtils.isMobileNumber(user.getMobilePhoneNumber()) && user.getMobilePhoneNumberVerified()){
                    // This check is stricter than refreshUI's: the number must also pass
                    // isMobileNumber. A verified number that fails it is shown masked, but a tap
                    // opens BindPhoneActivity.
                    intent = new Intent(this, ModPhoneActivity.class);
                    startActivityForResult(intent,1);
                }else if(user!=null){
                    intent = new Intent(this, BindPhoneActivity.class);
                    startActivityForResult(intent,1);
                }else{
                    ToastUtil.showShortToastText(getApplicationContext(), "请先登录账号");
                }
                break;
            case R.id.row_username:
                if(user!=null){
                    // A signed-in user's name row opens password change; a signed-out user's opens
                    // login.
                    intent = new Intent(this, ModPasswordActivity.class);
                    startActivityForResult(intent,1);
                }else{
                    intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent,1);
                }
                break;
            case R.id.row_hasBooks:
                if(user!=null){
                    showPurchasedBooks();
                }else{
                    ToastUtil.showShortToastText(getApplicationContext(), "请先登录账号");
                }
                break;
            case R.id.row_exit:
                if(user!=null){
                    // On confirm, the dialog logs out, redraws the screen and opens login. Cancel
                    // does nothing extra.
                    builder = new AlertDialogWrapper.Builder(this);
                    builder.setMessage(getString(R.string.exit_confirm_tip));
                    builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyApplication.getInstance().logout();
                            refreshUI();
                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            startActivityForResult(intent,1);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    Dialog alertDialog = builder.create();
                    // A tap outside the dialog dismisses it without logging out.
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }else{
                    // With no session there is nothing to log out of, so the screen is only
                    // redrawn.
                    refreshUI();
                }
                break;
            case R.id.row_delete_user:
                if(user!=null){
                    // Runs only for a signed-in user. After confirmation, deleteAccount, logout
                    // and refreshUI are called in that order. With no user the tap does nothing.
                    new MaterialDialog.Builder(this)
                            .content("您确定要注销当前账号吗？注销后账号被永久性删除，所有购买权益将消失（不可恢复）")
                            .contentColorRes(R.color.red_dark)
                            .negativeText(R.string.cancel)
                            .positiveText(R.string.confirm)
                            .positiveColorRes(R.color.red_dark)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    MyApplication.getInstance().deleteAccount();
                                    MyApplication.getInstance().logout();
                                    refreshUI();
                                }
                            })
                            .show();
                }
                break;
            case R.id.iv_right:
                if(user!=null){
                    // false makes the success toasts visible, since this is a manual tap.
                    refreshAccount(false);
                }else{
                    startActivityForResult(new Intent(this, LoginActivity.class), 1);
                }
                break;
            case R.id.row_feedback:
                // Started for a result so the feedback badge and labels redraw when
                // FeedbackActivity returns OK.
                startActivityForResult(new Intent(this, FeedbackActivity.class), 1);
                break;
            case R.id.row_rating:
                MarketUtils.openMarket(this, getPackageName(), "");
                // RATING_DATE is written only on the first rating tap, while IS_RATING is set on
                // every tap.
                if (!PrefsUtil.getBoolean(this, "IS_RATING", false)) {
                    PrefsUtil.putString2(this, "RATING_DATE", DateUtils.today());
                }
                PrefsUtil.putBoolean2(getApplicationContext(), "IS_RATING", true);
                break;
            case R.id.row_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Uses purchasedCodes as left by the last refreshUI, not a fresh decrypt.
     */
    private void showPurchasedBooks(){
        // The same marker as in refreshUI: a congratulation dialog replaces the book list.
        if(StringUtils.contains(purchasedCodes,"1!nwoolfchuanxy2@")) {
            new MaterialDialog.Builder(this)
                    .title((CharSequence)"恭喜您")
                    .content("您已经购买了我们的所有课本（包括未来更新的喔）")
                    .show();
            return;
        }

        // A null or empty split result shows no dialog at all.
        String[] ps=StringUtils.split(purchasedCodes,"$");
        if(ps!=null && ps.length>0) {
            // Slots for empty entries stay 0 in this array.
            int[] array=new int[ps.length];
            for (int i = 0; i < ps.length; i++) {
                if (!StringUtils.isEmpty(ps[i])) {
                    // Each id is read from the first position indexOfNumber reports. If that is 1
                    // for an entry "x12", the substring is "12" and the stored id is 12.
                    array[i] = StringUtils.toInt(StringUtils.substringFrom(ps[i], StringUtils.indexOfNumber(ps[i])));
                }
            }
            try {
                // The list is sorted by id, not by purchase order. An id that appears twice yields
                // a single row, and an id with no row is left out. Dialog positions index into
                // this books list.
                final List<Book> books = MyApplication.getInstance().getDb().selector(Book.class).where("id", "in", array).orderBy("id").findAll();
                List<String> stringList = new ArrayList<String>();
                for(Book book: books){
                    stringList.add(book.getName());
                }

                new MaterialDialog.Builder(this)
                        .title((CharSequence) "您已永久购买的课本列表")
                        .items(stringList.toArray(new String[stringList.size()]))
                        .itemsColor(Color.parseColor("#ff33b5e5"))
                        .itemsCallback(new MaterialDialog.ListCallback(){
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text){
                                try {
                                    //跳转到下载安装的App
                                    String packageName = "com.pelvivia.xy."+books.get(position).getLocalPathFlag();
                                    if (AppUtils.isInstalled(getApplicationContext(), packageName)) {
                                        // getLaunchIntentForPackage returns null for a package
                                        // with no launch activity. The resulting exception falls
                                        // into the generic catch below and is only logged.
                                        startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
                                    } else {
                                        // For a book that is not installed, the user is told and
                                        // sent to MoreBookActivity.
                                        ToastUtil.showLongToastText(getApplicationContext(), "请先到更多课本里下载安装该书");
                                        Intent intent = new Intent(SettingActivity.this, MoreBookActivity.class);
                                        startActivity(intent);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    LogUtil.log("bmob", e.getMessage());
                                } catch (Exception e) {
                                    LogUtil.log("bmob", e.getMessage());
                                }
                            }
                        })

                        .show();
            }catch (DbException ex) {
                // On a database failure no dialog is shown; the stack trace is only printed.
                ex.printStackTrace();

            }
        }
    }

}
