/*
 * Drives the account, about, help, licence, feedback and share screens reached from the main
 * screen's settings tab. testsupport.Screens starts the app and steps between activities, and
 * testsupport.Backend waits on server-side results such as SMS codes and stored users. Each test
 * makes its users with fresh names and phone numbers from a shared counter so they do not clash
 * with users already on the server. Flows are followed through toasts, MaterialDialogs and the
 * next started activity, and the signed-in user is read back through CmobUser.getCurrentUser. main
 * is created lazily by settingsTab and reused within a test.
 */
package com.pelvivia.xy.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.awaitToast;
import static testsupport.Screens.idle;
import static testsupport.Screens.next;
import static testsupport.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.LoginListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.domain.TicketEntity;
import com.hyphenate.helpdesk.easeui.ui.ChatActivity;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.adapter.TicketAdapter;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.ShareAgentRelation;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.curl.MyJazzyViewPager;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.util.HuanXinHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.xutils.ex.DbException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import testsupport.Backend;
import testsupport.Screens;

/** The screens of the home screen's "mine" tab (account, about, help, feedback) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    /**
     * Seeded from the clock and incremented for every name or phone, so values differ between
     * tests and between runs; static, so the count carries across tests in one run.
     */
    private static int serial = (int) (System.currentTimeMillis() % 100000);

    private MyApplication app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = Screens.start();
    }

    private static String newName() {
        return "user" + (serial++);
    }

    private static String newPhone() {
        // Eight zero-padded digits after the prefix, so serial 4211 gives "13900004211".
        return "139" + String.format("%08d", serial++);
    }

    /** A user made on the server as the SDK makes one, then logged out. */
    private UserC serverUser(String name, String password, String phone, Integer deviceNum, String deviceIds) {
        // The phone is marked verified only when one is given; deviceNum and deviceIds may stay
        // null.
        final UserC user = new UserC();
        user.setUsername(name);
        user.setPassword(password);
        if (phone != null) {
            user.setMobilePhoneNumber(phone);
            user.setMobilePhoneNumberVerified(true);
        }
        user.setDeviceNum(deviceNum);
        user.setDeviceIds(deviceIds);
        Screens.signUp(user);
        return user;
    }

    /** Logs in through the login screen started from the tab's account row. */
    private void logIn(String name, String password) {
        settingsTab();
        Screens.logInFromSettingsTab(main, name, password);
    }

    private View settingsTab() {
        // The main screen is built once per test and reused, so later tab lookups see the same
        // activity and logged-in state.
        if (main == null) {
            main = Screens.mainOnSettingsTab();
        }
        return Screens.settingsTab(main);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String sendCode(Activity activity, String phone) {
        // RegisterActivity takes the phone in its account field, the other screens in et_phone.
        // The wait ends only when the server has a code for this phone and the latest toast starts
        // with "code sent successfully".
        type(activity, activity instanceof RegisterActivity ? R.id.et_account : R.id.et_phone, phone);
        click(activity, R.id.btn_send1);
        Backend.await(() -> Backend.lastSmsCode(phone) != null && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("验证码发送成功"));
        return Backend.lastSmsCode(phone);
    }

    private static UserC current() {
        // Null while nobody is logged in, which several tests assert after failed logins, logout
        // and account deletion.
        return CmobUser.getCurrentUser(RuntimeEnvironment.getApplication(), UserC.class);
    }

    @Test
    public void logInChecksTheFieldsAndThePasswordThenTheTabShowsTheAccount() {
        String name = newName();
        serverUser(name, "secret1", null, null, null);
        View tab = settingsTab();
        // The account row says "log in / register" until a user is logged in.
        assertEquals("我要登录/注册", text(tab, R.id.tv_username));
        tab.findViewById(R.id.row_username).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);

        // Fields are checked in order: an empty account toasts "account cannot be empty", then an
        // empty password "password cannot be empty".
        click(login, R.id.btn_login);
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_account, name);
        click(login, R.id.btn_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "wrong!");
        click(login, R.id.btn_login);
        // A wrong password first shows the "logging in" progress dialog, then a
        // wrong-name-or-password toast, and no user is logged in.
        assertEquals("正在登录中...", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("用户名或密码错误"));
        assertNull(current());

        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        awaitToast("登录成功");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(name, AppConfig.getUserName(app));
        assertEquals("secret1", AppConfig.getPassword(app));
        assertEquals(name, current().getUsername());

        // The login result is handed to main so the tab reloads and shows the name, with the phone
        // row inviting the user to bind a number.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(name, text(tab, R.id.tv_username));
        assertEquals("绑定手机号", text(tab, R.id.tv_phoneNumber));
    }

    @Test
    public void logInStopsAfterTooManyWrongTriesAndOverTheDeviceLimit() {
        String name = newName();
        serverUser(name, "secret1", null, 9, "other-device;");
        settingsTab().findViewById(R.id.row_username).performClick();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.et_account, name);
        type(login, R.id.et_password, "secret1");

        // Twenty-one increments put the app's retry counter over its limit, so the login is
        // refused with "too many wrong logins, restart the app" before the server is asked.
        for (int i = 0; i < 21; i++) {
            app.incrementRefreshCount();
        }
        click(login, R.id.btn_login);
        assertEquals("登录错误次数超限，请重启软件重试", ShadowToast.getTextOfLatestToast());
        app.resetRefreshCount();

        // With the counter reset, this user already holds deviceNum 9 and another device id, so
        // the server answers with the device-limit tip and nobody is logged in.
        click(login, R.id.btn_login);
        awaitToast(app.getString(R.string.login_device_num_limit_tip));
        assertNull(current());
        assertFalse(login.isFinishing());
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction action) {
        latestDialog().getActionButton(action).performClick();
        idle();
    }

    @Test
    public void registerByUserNameChecksTheFormAndBindsTheReferralAgent() {
        String agent = newName();
        serverUser(agent, "secret1", null, 1, "agent-device;");
        // The agent's name is stored encrypted under "pname"; a later registration must create a
        // valid ShareAgentRelation naming this agent.
        PrefsUtil.putString2(app, "pname", AesUtil.encrypt(agent));
        String name = newName();

        settingsTab().findViewById(R.id.row_username).performClick();
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.btn_reg);
        RegisterActivity register = next(RegisterActivity.class);
        assertEquals(View.VISIBLE, register.findViewById(R.id.ll_verify_code).getVisibility());
        click(register, R.id.tv_licence);
        next(LicenceActivity.class);

        // Switching to user-name mode shows the "user name" label and hides the verification-code
        // row.
        click(register, R.id.tv_reg_mode);
        assertEquals("用户名", text(register, R.id.tv_account));
        assertEquals(View.GONE, register.findViewById(R.id.ll_verify_code).getVisibility());
        // The form is checked in order: empty name, empty password, a password under 6 characters
        // (the 5-character "12345"), then a name under 5 characters ("abc").
        click(register, R.id.btn_register);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_account, name);
        click(register, R.id.btn_register);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_password, "12345");
        click(register, R.id.btn_register);
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_account, "abc");
        type(register, R.id.et_password, "secret1");
        click(register, R.id.btn_register);
        assertEquals("用户名长度不能小于5个字符", ShadowToast.getTextOfLatestToast());

        // The agent's name is already taken, so the server answers "already registered, log in
        // directly".
        type(register, R.id.et_account, agent);
        click(register, R.id.btn_register);
        awaitToast("该账号已被注册,可直接登录");

        type(register, R.id.et_account, name);
        click(register, R.id.btn_register);
        Backend.await(() -> current() != null && latestDialog().isShowing());
        assertEquals("注册成功", latestDialog().getTitleView().getText().toString());
        assertEquals(name, AppConfig.getUserName(app));
        final AtomicReference<List<ShareAgentRelation>> relations = new AtomicReference<>();
        // Each round starts a new query until a non-empty list has arrived; errors leave the list
        // unset, so the wait keeps asking.
        Backend.await(() -> {
            if (relations.get() == null || relations.get().isEmpty()) {
                CmobQuery<ShareAgentRelation> query = new CmobQuery<>();
                query.addWhereEqualTo("agentName", agent);
                query.findObjects(app, new FindListener<ShareAgentRelation>() {
                    @Override
                    public void onSuccess(List<ShareAgentRelation> list) {
                        relations.set(list);
                    }

                    @Override
                    public void onError(int code, String msg) {
                    }
                });
                return false;
            }
            return true;
        });
        assertEquals(name, relations.get().get(0).getUsername());
        assertTrue(relations.get().get(0).getValid());

        press(DialogAction.POSITIVE);
        SettingActivity setting = next(SettingActivity.class);
        assertEquals(name, text(setting, R.id.tv_username));
        assertEquals("0本", text(setting, R.id.tv_hasBooks));
        AppConfig.setCmobFlag(app, AesUtil.encrypt(name, "$1#$3#"));
        click(setting, R.id.row_username);
        // The settings screen rereads the purchase count when a result comes back; with the flag
        // set above it must show "2本".
        shadowOf(setting).receiveResult(next(ModPasswordActivity.class).getIntent(), Activity.RESULT_OK, null);
        assertEquals("2本", text(setting, R.id.tv_hasBooks));

        // Fifty-one increments put the registration counter over its limit, so the next
        // registration is refused with "too many accounts registered" before the server is asked.
        for (int i = 0; i <= 50; i++) {
            app.incrementRegUserCount();
        }
        type(register, R.id.et_account, newName());
        click(register, R.id.btn_register);
        assertEquals("您注册的账号太多了，无法继续注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerByPhoneVerifiesTheSmsCode() {
        String phone = newPhone();
        settingsTab().findViewById(R.id.row_username).performClick();
        click(next(LoginActivity.class), R.id.btn_reg);
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.et_password, "secret1");
        String code = sendCode(register, phone);
        // Chooses a code that surely differs from the real one, so the first attempt must fail
        // with "verification code wrong".
        type(register, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.btn_register);
        awaitToast("验证码错误");
        type(register, R.id.et_verify_code, code);
        click(register, R.id.btn_register);
        Backend.await(() -> current() != null);
        // A phone registration uses the number as the user name and stores it as verified.
        assertEquals(phone, current().getUsername());
        assertEquals(phone, current().getMobilePhoneNumber());
        assertTrue(current().getMobilePhoneNumberVerified());
    }

    @Test
    public void forgotPasswordSetsANewOneWithTheSmsCode() {
        String name = newName();
        String phone = newPhone();
        serverUser(name, "secret1", phone, null, null);
        settingsTab().findViewById(R.id.row_username).performClick();
        click(next(LoginActivity.class), R.id.tv_fogetpwd);
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        String code = sendCode(reset, phone);
        type(reset, R.id.et_verify_code, code);
        type(reset, R.id.et_password_new, "newpass1");
        click(reset, R.id.btn_ok);
        // The reset screen finishes after "password reset, log in with the new one", and the new
        // password must then work through the login screen.
        awaitToast("密码重置成功，请用新密码登录");
        assertTrue(reset.isFinishing());

        logIn(name, "newpass1");
        assertEquals(name, current().getUsername());
    }

    @Test
    public void bindPhoneOffersToSkipThenBindsTheVerifiedNumber() {
        String name = newName();
        serverUser(name, "secret1", null, null, null);
        logIn(name, "secret1");
        settingsTab().findViewById(R.id.row_phoneNumber).performClick();
        BindPhoneActivity bind = next(BindPhoneActivity.class);

        // The top-right button offers to skip binding; its neutral action goes to the settings
        // screen and finishes the bind screen.
        click(bind, R.id.tv_right);
        press(DialogAction.NEUTRAL);
        next(SettingActivity.class);
        assertTrue(bind.isFinishing());

        bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        String phone = newPhone();
        type(bind, R.id.et_verify_code, sendCode(bind, phone));
        click(bind, R.id.btn_bind1);
        awaitToast("手机号码绑定成功");
        assertEquals(phone, current().getMobilePhoneNumber());
        assertEquals(phone, AppConfig.getPhoneNumber(app));
        next(SettingActivity.class);
    }

    @Test
    public void changePhoneKeepsTheOldNumberAndChangePasswordNeedsTheOldOne() {
        String name = newName();
        String oldPhone = newPhone();
        serverUser(name, "secret1", oldPhone, null, null);
        logIn(name, "secret1");
        View tab = settingsTab();
        // Only the first three digits are compared, so the tab may show the number partly hidden.
        assertEquals(oldPhone.substring(0, 3), text(tab, R.id.tv_phoneNumber).substring(0, 3));
        tab.findViewById(R.id.row_phoneNumber).performClick();
        ModPhoneActivity modPhone = next(ModPhoneActivity.class);
        String phone = newPhone();
        type(modPhone, R.id.et_verify_code, sendCode(modPhone, phone));
        click(modPhone, R.id.btn_bind1);
        awaitToast("手机号码绑定成功");
        assertEquals(Activity.RESULT_OK, shadowOf(modPhone).getResultCode());
        assertEquals(phone, current().getMobilePhoneNumber());
        // Changing the number keeps the previous one in oldPhoneNumbers, ending with ';'.
        assertEquals(oldPhone + ";", current().getOldPhoneNumbers());

        tab.findViewById(R.id.row_username).performClick();
        ModPasswordActivity modPassword = next(ModPasswordActivity.class);
        // A wrong old password gives "old password incorrect"; the right one changes the stored
        // password and returns RESULT_OK.
        type(modPassword, R.id.et_password_old, "wrong12");
        type(modPassword, R.id.et_password_new, "newpass1");
        click(modPassword, R.id.btn_ok);
        awaitToast("旧密码不正确");
        type(modPassword, R.id.et_password_old, "secret1");
        click(modPassword, R.id.btn_ok);
        awaitToast("密码修改成功");
        assertEquals("newpass1", AppConfig.getPassword(app));
        assertEquals(Activity.RESULT_OK, shadowOf(modPassword).getResultCode());
    }

    @Test
    public void mineTabShowsPurchasesRefreshesLogsOutAndDeletesTheAccount() {
        String name = newName();
        serverUser(name, "secret1", null, null, null);
        logIn(name, "secret1");
        AppConfig.setCmobFlag(app, AesUtil.encrypt(name, "$1#$2#"));
        main.findViewById(R.id.setting_layout).performClick();
        idle();
        View tab = settingsTab();
        assertEquals("2本", text(tab, R.id.tv_hasBooks));
        // the book list as the app fetches it when a day has passed since the last fetch
        ConfigC.setLastRefreshDateBook(app, "1990-01-01");
        app.fetchBooks();
        Backend.await(() -> {
            try {
                List<Book> books = app.getDb().selector(Book.class).findAll();
                return books != null && books.size() == 3;
            } catch (DbException e) {
                return false;
            }
        });
        tab.findViewById(R.id.row_hasBooks).performClick();
        idle();
        // The purchase dialog lists two books, the first being the grade-three English book.
        assertEquals(2, latestDialog().getListView().getAdapter().getCount());
        assertEquals("英语三年级上册", latestDialog().getListView().getAdapter().getItem(0).toString());
        latestDialog().dismiss();

        // The refresh button reloads the account from the server, after which the tab shows no
        // purchased books.
        tab.findViewById(R.id.iv_right).performClick();
        awaitToast("刷新成功");
        assertEquals("0本", text(tab, R.id.tv_hasBooks));

        tab.findViewById(R.id.row_exit).performClick();
        idle();
        // The negative action keeps the user logged in; the positive one logs out, resets the
        // account row and opens the login screen.
        press(DialogAction.NEGATIVE);
        assertNotNull(current());
        tab.findViewById(R.id.row_exit).performClick();
        idle();
        press(DialogAction.POSITIVE);
        assertNull(current());
        assertEquals("我要登录/注册", text(tab, R.id.tv_username));
        next(LoginActivity.class);

        logIn(name, "secret1");
        // After deleting the account, a fresh login by name and password must fail with error code
        // 101.
        tab.findViewById(R.id.row_delete_user).performClick();
        idle();
        press(DialogAction.POSITIVE);
        awaitToast("注销成功");
        assertNull(current());
        final AtomicReference<Integer> code = new AtomicReference<>();
        CmobUser.loginByAccount(app, name, "secret1", new LoginListener() {
            @Override
            public void done(Object user, CmobException e) {
                code.set(e == null ? 0 : e.getErrorCode());
            }
        });
        Backend.await(() -> code.get() != null);
        assertEquals(101, (int) code.get());
    }

    @Test
    public void anUpdateWithNoUserAndARefreshAnsweredAfterTheTabIsGoneDoNothing() {
        // A refresh with no user must do nothing; the test passes if no exception is thrown.
        app.refreshUserData(null);
        String name = newName();
        serverUser(name, "secret1", null, null, null);
        logIn(name, "secret1");
        android.app.Fragment tab = main.getFragmentManager().findFragmentByTag("setting");
        tab.getView().findViewById(R.id.iv_right).performClick();
        // The tab is removed while its refresh is still waiting; after 1.5 s of real time the
        // answer has come back and the detached tab has no activity.
        main.getFragmentManager().beginTransaction().remove(tab).commitNow();
        long answered = System.currentTimeMillis() + 1500;
        Backend.await(() -> System.currentTimeMillis() > answered);
        assertNull(tab.getActivity());
    }

    @Test
    public void shareAsksForStorageAndOpensThePanelOnceGranted() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.store_layout).performClick();
        idle();
        // Drains activities started by opening the store tab, so the permission request below is
        // the only one left to check.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        main.findViewById(R.id.main_share_btn).performClick();
        idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Only the permission request is started, with request code 1.
        assertNull(shadowOf(app).getNextStartedActivity());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // an interrupted request (empty results) grants nothing, so nothing is shared
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(storage);
        main.onRequestPermissionsResult(1, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("手机秒变点读机"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body makes next() throw.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The config the home screen fetches at start is stored. */
    private void awaitConfig() {
        settingsTab();
        // The config fetched when the home screen starts is taken as stored once the KFQQ
        // preference has a value.
        Backend.await(() -> PrefsUtil.getString(app, "KFQQ", null) != null);
    }

    @Test
    public void aboutShowsVersionAndQqChecksForUpdatesAndOpensTheTerms() throws Exception {
        awaitConfig();
        settingsTab().findViewById(R.id.row_about).performClick();
        AboutActivity about = next(AboutActivity.class);
        assertEquals("点读机  v4.2.4", text(about, R.id.about_app_version_tv));
        assertEquals("QQ:100000001", text(about, R.id.about_qq_tv));

        // Without IS_USE_MY_UPDATE the update check goes through UpdateHelper with the app's
        // package; with it set, a "new version found" dialog appears.
        click(about, R.id.about_refresh_btn);
        assertEquals(app.getPackageName(), com.qihoo.appstore.common.updatesdk.lib.UpdateHelper.getInstance().getCheckedPackage());
        PrefsUtil.putBoolean2(app, "IS_USE_MY_UPDATE", true);
        click(about, R.id.about_refresh_btn);
        assertEquals("发现新版本", latestDialog().getTitleView().getText().toString());
        press(DialogAction.NEGATIVE);

        // Terms and privacy each open WebViewActivity with a title extra; the URLs are fetched
        // over HTTP to check they serve pages.
        click(about, R.id.about_sevice_tv);
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("服务协议", terms.getStringExtra("tittle"));
        assertTrue(get(terms.getStringExtra("url")).contains("服务条款"));
        click(about, R.id.about_privacy_tv);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals("隐私声明", privacy.getStringExtra("tittle"));
        assertTrue(privacy.getStringExtra("url").endsWith("/privacy.html"));
        assertTrue(get(privacy.getStringExtra("url")).length() > 0);
    }

    @Test
    public void helpTurnsPagesByDotsAndClosesPastTheLastPage() {
        settingsTab().findViewById(R.id.row_help).performClick();
        HelpActivity help = next(HelpActivity.class);
        MyJazzyViewPager pager = (MyJazzyViewPager) help.findViewById(R.id.view_pager);
        ViewGroup dots = (ViewGroup) help.findViewById(R.id.ll);
        // Four help pages; the dot for the current page is disabled and the others are enabled.
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(dots.getChildAt(0).isEnabled());
        dots.getChildAt(3).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertFalse(dots.getChildAt(3).isEnabled());
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(help.isFinishing());

        // the frames that finish the page turn, then a drag to the left on the last page
        for (int frame = 0; frame < 100 && pager.getScrollX() != 3 * pager.getWidth(); frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            pager.computeScroll();
        }
        assertTrue(pager.beginFakeDrag());
        // A 200 px drag to the left on the last page closes the help screen; the close button does
        // the same on a new one.
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        idle();
        assertTrue(help.isFinishing());

        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(help, R.id.close_btn);
        assertTrue(help.isFinishing());
    }

    @Test
    public void licenceNamesTheCompanyFromTheConfig() {
        awaitConfig();
        settingsTab().findViewById(R.id.row_username).performClick();
        click(next(LoginActivity.class), R.id.btn_reg);
        click(next(RegisterActivity.class), R.id.tv_licence);
        LicenceActivity licence = next(LicenceActivity.class);
        assertEquals("服务协议", text(licence, R.id.tv_title));
        // The licence text ends with the company name taken from the stored config.
        assertTrue(text(licence, R.id.tv_licence).endsWith("均属示例工作室示例应用团队所有"));
    }

    @Test
    public void feedbackListsTheFaqAndShowsContactButtonsAsConfigured() {
        awaitConfig();
        View tab = settingsTab();
        tab.findViewById(R.id.row_feedback).performClick();
        FeedbackActivity feedback = next(FeedbackActivity.class);
        ListView faq = (ListView) feedback.findViewById(R.id.listview_menu_list);
        // Three FAQ entries; entry 1 asks what to do when a purchase is not unlocked, and its
        // answer mentions refreshing.
        assertEquals(3, faq.getAdapter().getCount());
        faq.performItemClick(null, 1, 1);
        FeedbackDetailActivity detail = next(FeedbackDetailActivity.class);
        assertEquals("购买后没有解锁怎么办？", text(detail, R.id.tittle_tv));
        assertTrue(text(detail, R.id.answer_tv).contains("刷新"));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.send_kf_btn).getVisibility());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.send_feedback_btn).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.send_qq_btn).getVisibility());

        // With IS_SHOW_HUANXIN off, the send_qq_btn button replaces the support-chat button and
        // the ticket list is hidden; with no app to open it, a not-installed toast is shown.
        PrefsUtil.putBoolean2(app, "IS_SHOW_HUANXIN", false);
        tab.findViewById(R.id.row_feedback).performClick();
        feedback = next(FeedbackActivity.class);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.send_qq_btn).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.send_kf_btn).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.recyclerview).getVisibility());
        click(feedback, R.id.send_qq_btn);
        assertEquals(app.getString(R.string.qq_no_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftMessagesBecomeTicketsWithAnUnreadBadgeAndChatOpensTheSupportScreen() {
        // the config asks the app's user to log in before a visitor account is made
        awaitConfig();
        settingsTab().findViewById(R.id.row_feedback).performClick();
        // Without an app user the feedback button opens the login screen, and no chat account is
        // logged in yet.
        click(next(FeedbackActivity.class), R.id.send_feedback_btn);
        next(LoginActivity.class);
        assertFalse(ChatClient.getInstance().isLoggedInBefore());

        String name = newName();
        serverUser(name, "secret1", null, null, null);
        logIn(name, "secret1");
        View tab = settingsTab();
        tab.findViewById(R.id.row_feedback).performClick();
        FeedbackActivity feedback = next(FeedbackActivity.class);
        RecyclerView tickets = (RecyclerView) feedback.findViewById(R.id.recyclerview);
        int before = tickets.getAdapter().getItemCount();

        click(feedback, R.id.send_feedback_btn);
        assertTrue(ChatClient.getInstance().isLoggedInBefore());
        // A two-character message is refused as too short; a longer one is accepted and adds one
        // ticket.
        latestDialog().getInputEditText().setText("太短");
        press(DialogAction.POSITIVE);
        assertEquals("亲，您的留言字数太少了~", ShadowToast.getTextOfLatestToast());
        String message = "第三课的录音放不出来，请帮忙看看 " + name;
        latestDialog().getInputEditText().setText(message);
        press(DialogAction.POSITIVE);
        assertEquals("您的留言已收到，我们会尽快回复", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(before + 1, tickets.getAdapter().getItemCount());
        // The RecyclerView is measured and laid out so its first row view exists for reading.
        tickets.measure(0, 0);
        tickets.layout(0, 0, 480, 800);
        assertEquals(message, text(tickets.getChildAt(0), R.id.ticket_subject_tv));

        // the support staff replies: the chat button, the settings screen and the tab show it unread
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TicketEntity ticket = ((TicketAdapter) tickets.getAdapter()).getTicket(0);
        // A staff reply marks the ticket unread, so the badge reads "1" on the support-chat button
        // and is visible on the settings screen and the tab.
        ChatClient.getInstance().leaveMsgManager().addComment(ticket.getId(), "已为您重新推送录音文件");
        idle();
        assertEquals("1", badgeOf(feedback.findViewById(R.id.send_kf_btn)).getText().toString());
        assertEquals(View.VISIBLE, badgeOf(setting.findViewById(R.id.tv_feedback)).getVisibility());
        assertEquals(View.VISIBLE, badgeOf(tab.findViewById(R.id.tv_feedback)).getVisibility());

        tickets.layout(0, 0, 480, 800);
        tickets.getChildAt(0).performClick();
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        assertEquals(message, text(detail, R.id.ticket_subject_tv));
        assertTrue(text(detail, R.id.ticket_reply_tv).contains("已为您重新推送录音文件"));
        // Returning from the ticket detail clears the support-chat button's badge.
        shadowOf(feedback).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        assertEquals(View.GONE, badgeOf(feedback.findViewById(R.id.send_kf_btn)).getVisibility());

        // a chat message from the support staff is unread until the chat is opened
        ChatClient.getInstance().chatManager().receiveMessage(
                new Message(HuanXinHelper.currentUsername, ChatClient.getInstance().currentUserName(), "您好"));
        idle();
        assertEquals("1", badgeOf(feedback.findViewById(R.id.send_kf_btn)).getText().toString());
        click(feedback, R.id.send_kf_btn);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(feedback).receiveResult(chat, Activity.RESULT_OK, null);
        assertEquals(View.GONE, badgeOf(feedback.findViewById(R.id.send_kf_btn)).getVisibility());
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertTrue(textsOf(chatScreen.getWindow().getDecorView()).contains("欢迎使用点读机"));
    }

    private static TextView badgeOf(View target) {
        // The badge is taken to be the last child of the target's parent frame.
        ViewGroup frame = (ViewGroup) target.getParent();
        return (TextView) frame.getChildAt(frame.getChildCount() - 1);
    }

    private static String textsOf(View view) {
        // Collects the text of every TextView below the view, each followed by a newline; other
        // leaf views add nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
