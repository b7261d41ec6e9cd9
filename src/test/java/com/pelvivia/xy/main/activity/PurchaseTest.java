/*
 * Exercises the book purchase flow through real screens and the test backend. Each test reaches
 * PayActivity from a store tile's long-press menu, passing a gate that first demands a network and
 * then a logged-in user, and the chosen book ids move on to PayConfirmActivity. Payment outcomes
 * are steered through PayTask.payNextOrder and the WeChat entry activity. Each outcome is checked
 * through FileUtil.isBookAvailable, the totals shown, the result codes passed back, and what a
 * refresh or a fresh log-in restores from the server. Within one test the helpers share a lazily
 * built main screen, and all tests share the serial counter.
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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.hbmdd.wxapi.WXPayEntryActivity;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.heji.BookShelfTest;
import com.pelvivia.xy.main.pay.gateway.PayManager;
import com.pelvivia.xy.main.util.expandablechecklist.BookGroup;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Backend;
import testsupport.Screens;

/** Buying books: the gate on a store tile's "unlock one", choosing, confirming and paying, and the unlock checks. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Static, so it keeps counting across tests in one run; seeding it from the clock modulo
     * 100000 makes usernames from different runs unlikely to repeat accounts already on the
     * backend.
     */
    private static int serial = (int) (System.currentTimeMillis() % 100000);

    private MyApplication app;
    /**
     * Null at the start of each test, since JUnit makes a new instance per test; unlockOne builds
     * it on first use, and later helpers and assertions reuse that same screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the application Screens.start returns, with the book list loaded
        // before any tile or book lookup.
        app = Screens.start();
        BookShelfTest.fetchBooks();
    }

    /** A user (with a phone, as the referral row asks) made on the server, then logged in through the login screen as the gate asks. */
    private String logIn(Activity from) {
        // Post-increment: the name takes the current serial and the phone the next one. For
        // example, serial 4321 gives buyer4321 and 13900004322, eleven digits in all.
        String name = "buyer" + (serial++);
        final UserC user = new UserC();
        user.setUsername(name);
        user.setPassword("secret1");
        user.setMobilePhoneNumber("139" + String.format("%08d", serial));
        Screens.signUp(user);
        Screens.logIn(name, "secret1");
        return name;
    }

    /** Long-presses the store tab's tile of the book and picks "unlock one" (解锁本书) in its menu. */
    private void unlockOne(String bookName) {
        // Built once per test, so every tile lookup works on the same main screen and its store
        // fragment.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
        }
        RecyclerView grid = ((PullLoadMoreRecyclerView) main.getFragmentManager().findFragmentByTag("store").getView()
                .findViewById(R.id.content_gridview)).getRecyclerView();
        View tile = null;
        // Only children the RecyclerView has laid out are searched, so the book must be on screen;
        // if titles repeat, the last match wins.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (bookName.equals(((TextView) grid.getChildAt(i).findViewById(R.id.bookTittle)).getText().toString())) {
                tile = grid.getChildAt(i);
            }
        }
        assertNotNull("no tile " + bookName, tile);
        tile.performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Checked before clicking, so a reordered menu fails here instead of triggering another
        // action.
        assertEquals("解锁本书", items.getAdapter().getItem(0).toString());
        menu.onItemClick(items, items.getAdapter().getView(0, null, items), 0, 0);
        idle();
    }

    /** The choice screen for 英语三年级上册, reached from its tile by a logged-in user. */
    private PayActivity payScreen() {
        // The first attempt, made while logged out, leads only to logging in; the second, after
        // logIn, reaches the choice screen.
        unlockOne("英语三年级上册");
        logIn(main);
        unlockOne("英语三年级上册");
        return next(PayActivity.class);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // The flat position counts visible group headers and expanded children. With group 0
        // expanded, child 1 sits at flat position 2, after the header at 0 and child 0 at 1.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, position, 0);
    }

    private Book book(int id) throws Exception {
        return app.getDb().findById(Book.class, id);
    }

    @Test
    public void theGateChecksNetworkAndAccountThenOpensTheChoiceScreen() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the gate stops at this toast before it looks at the account, and
        // no activity is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        unlockOne("英语三年级上册");
        assertEquals("请先开启网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        unlockOne("英语三年级上册");
        // With the network back but no user, the tap only leads to logging in; the next tap
        // reaches the choice screen.
        String name = logIn(main);

        unlockOne("英语三年级上册");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        // bookId 1 is the tapped tile's book; the default 0 would mean the extra was missing.
        assertEquals(1, intent.getIntExtra("bookId", 0));
        assertEquals(name, AppConfig.getUserName(app));
    }

    @Test
    public void lockedBooksAreGroupedByPublisherWithTheTileBookChosenAndTheTotalDiscounted() {
        PayActivity pay = payScreen();
        ExpandableListView list = (ExpandableListView) pay.findViewById(R.id.expandablelistview);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("人教版", ((BookGroup) list.getExpandableListAdapter().getGroup(0)).getTitle());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("部编版", ((BookGroup) list.getExpandableListAdapter().getGroup(1)).getTitle());
        // The first group starts expanded and the tile book is already chosen, which gives the
        // one-book total.
        assertTrue(list.isGroupExpanded(0));
        assertEquals("注：1本12元，一次购买越多，优惠越大，所购课本永久使用", text(pay, R.id.remark_tv));
        assertEquals("合计：1本12元，优惠0元", text(pay, R.id.total_tv));

        clickChild(list, 0, 1);
        // Two books at 12 each would be 24; the shown price is 23, so the discount reads 1.
        assertEquals("合计：2本23元，优惠1元", text(pay, R.id.total_tv));
        clickChild(list, 0, 0);
        clickChild(list, 0, 1);
        // Unchecking both books leaves nothing chosen, so paying is refused with a toast instead
        // of opening the confirm screen.
        assertEquals("合计：0元", text(pay, R.id.total_tv));
        pay.findViewById(R.id.pay_btn).performClick();
        assertEquals("请先勾选需要购买的课本~", ShadowToast.getTextOfLatestToast());

        clickChild(list, 0, 0);
        clickChild(list, 0, 1);
        pay.findViewById(R.id.pay_btn).performClick();
        Intent confirm = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(PayConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The ids travel as an Integer ArrayList extra, here both chosen books, 1 and 2.
        assertEquals(Arrays.asList(1, 2), confirm.getIntegerArrayListExtra("bookIds"));
    }

    @Test
    public void alipayCancelledAndUnpaidLeaveTheBooksLockedAndAPaidOrderUnlocksThemOnTheAccount() throws Exception {
        PayActivity pay = payScreen();
        clickChild((ExpandableListView) pay.findViewById(R.id.expandablelistview), 0, 1);
        pay.findViewById(R.id.pay_btn).performClick();
        PayConfirmActivity confirm = Robolectric.buildActivity(PayConfirmActivity.class,
                shadowOf(pay).getNextStartedActivityForResult().intent).setup().get();
        // The confirm screen repeats the account with its phone, the titles joined by the list
        // separator, and the 23 total on its button.
        assertEquals(AppConfig.getUserName(app) + " 手机号:" + AppConfig.getPhoneNumber(app), text(confirm, R.id.tv_username));
        assertEquals("英语三年级上册、英语三年级下册", text(confirm, R.id.tv_books));
        assertEquals("2本23元", text(confirm, R.id.tv_money));
        assertEquals("确认支付￥23", text(confirm, R.id.pay_btn));

        // Before any payNextOrder call, this attempt reports a cancel and book 1 stays locked.
        confirm.findViewById(R.id.pay_btn).performClick();
        awaitToast("支付取消");
        assertFalse(FileUtil.isBookAvailable(app, book(1)));

        // The no-op handler does nothing with the order, so the outcome is unknown, book 2 stays
        // locked, the cmob flag stays empty and a manual refresh still shows 0 books.
        PayTask.payNextOrder(outTradeNo -> { });
        confirm.findViewById(R.id.pay_btn).performClick();
        awaitToast("支付结果未知，请稍后手动刷新");
        assertFalse(FileUtil.isBookAvailable(app, book(2)));
        assertEquals("", AppConfig.getCmobFlag(app));
        main.findViewById(R.id.setting_layout).performClick();
        idle();
        View tab = Screens.settingsTab(main);
        tab.findViewById(R.id.iv_right).performClick();
        awaitToast("刷新成功");
        assertEquals("0本", text(tab, R.id.tv_hasBooks));

        ShadowToast.reset();
        // Backend::markOrderPaid receives the order's out-trade number, so this attempt succeeds,
        // both books unlock and no pending number is left.
        PayTask.payNextOrder(Backend::markOrderPaid);
        confirm.findViewById(R.id.pay_btn).performClick();
        MaterialDialog success = Screens.awaitDialog("购买成功");
        assertTrue(FileUtil.isBookAvailable(app, book(1)));
        assertTrue(FileUtil.isBookAvailable(app, book(2)));
        assertFalse(MyApplication.getInstance().hasOutTradeNo());

        // Result code 100 is passed up the chain: the dialog's button finishes the confirm screen
        // with it, and feeding that result to the choice screen makes it finish with 100 too.
        success.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(confirm.isFinishing());
        assertEquals(100, shadowOf(confirm).getResultCode());
        // The two screens were built separately, so the confirm result is delivered to the choice
        // screen by hand.
        shadowOf(pay).receiveResult(confirm.getIntent(), 100, null);
        assertTrue(pay.isFinishing());
        assertEquals(100, shadowOf(pay).getResultCode());

        // the server's record of the purchase: a refresh and a new log-in keep these books, and only these
        ShadowToast.reset();
        tab.findViewById(R.id.iv_right).performClick();
        awaitToast("刷新成功");
        assertEquals("2本", text(tab, R.id.tv_hasBooks));
        tab.findViewById(R.id.row_hasBooks).performClick();
        idle();
        assertEquals(2, ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the flag and logging in again shows that the two books come back for the
        // account, while book 3, never bought, stays locked.
        AppConfig.setCmobFlag(app, "");
        app.startActivity(new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Screens.logIn(AppConfig.getUserName(app), "secret1");
        assertTrue(FileUtil.isBookAvailable(app, book(1)));
        assertTrue(FileUtil.isBookAvailable(app, book(2)));
        assertFalse(FileUtil.isBookAvailable(app, book(3)));
        unlockOne("英语三年级上册");
        // The bought book's tile now refuses a second purchase.
        assertEquals("该书已经解锁，无需重复购买", ShadowToast.getTextOfLatestToast());

        // a buyer may become an agent
        tab.findViewById(R.id.row_rating).performClick();
        next(ShareActivity.class);
        Screens.awaitDialog("成为推广大使").getActionButton(DialogAction.POSITIVE).performClick();
        awaitToast("开通成功");
    }

    @Test
    public void wechatReportsNoWechatAppItsAnswerIsHandedBackAndALoggedOutUserIsSentBack() throws Exception {
        PayActivity pay = payScreen();
        pay.findViewById(R.id.pay_btn).performClick();
        PayConfirmActivity confirm = Robolectric.buildActivity(PayConfirmActivity.class,
                shadowOf(pay).getNextStartedActivityForResult().intent).setup().get();
        // Switches to WeChat; with no WeChat app on the Robolectric device, paying stops at the
        // download-or-upgrade toast and no pending order number is kept.
        confirm.findViewById(R.id.liner_pay_weixin).performClick();
        confirm.findViewById(R.id.pay_btn).performClick();
        awaitToast("请下载或升级微信到最新版");
        assertFalse(MyApplication.getInstance().hasOutTradeNo());

        // WeChat's answer comes back through wxapi.WXPayEntryActivity to the waiting payment
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        PayResp answer = new PayResp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancel code only toasts and leaves book 1 locked; ERR_OK on the same entry then
        // unlocks it, shows the success dialog and finishes the entry.
        entry.onResp(answer);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertFalse(FileUtil.isBookAvailable(app, book(1)));
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(answer);
        assertTrue(FileUtil.isBookAvailable(app, book(1)));
        assertEquals("购买成功", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertTrue(entry.isFinishing());

        // A blank username counts as logged out, so the next pay tap toasts and closes the confirm
        // screen.
        AppConfig.setUserName(app, "");
        confirm.findViewById(R.id.pay_btn).performClick();
        assertEquals("请先登录/注册账号", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void anEmptyOrderClosesTheConfirmScreenAHiddenAlipayIsNotChosenAndTooSmallAFeeUnlocksNothing() {
        // An empty id list is rejected during setup itself: the toast shows and the screen
        // finishes at once.
        PayConfirmActivity empty = Robolectric.buildActivity(PayConfirmActivity.class,
                new Intent(app, PayConfirmActivity.class).putIntegerArrayListExtra("bookIds", new ArrayList<Integer>())).setup().get();
        assertEquals("所购课本为空", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        PayConfirmActivity confirm = Robolectric.buildActivity(PayConfirmActivity.class,
                new Intent(app, PayConfirmActivity.class).putIntegerArrayListExtra("bookIds", new ArrayList<>(Arrays.asList(1)))).setup().get();
        assertEquals(R.drawable.check_selected, shadowOf(((ImageView) confirm.findViewById(R.id.iv_pay_ali)).getDrawable()).getCreatedFromResId());

        // the config hides Alipay: WeChat is the chosen way
        PrefsUtil.putBoolean2(app, "IS_ALI_PAY", false);
        // A fresh instance over the same intent is built after the setting changes, and it hides
        // the Alipay row and checks WeChat instead.
        PayConfirmActivity noAlipay = Robolectric.buildActivity(PayConfirmActivity.class, confirm.getIntent()).setup().get();
        assertEquals(View.GONE, noAlipay.findViewById(R.id.liner_pay_ali).getVisibility());
        assertEquals(R.drawable.check_selected, shadowOf(((ImageView) noAlipay.findViewById(R.id.iv_pay_weixin)).getDrawable()).getCreatedFromResId());

        AppConfig.setUserName(app, "buyer" + (serial++));
        // applyUnlock with 11 is refused with the insufficient-amount toast, and the cmob flag
        // stays empty.
        new PayManager(confirm).applyUnlock(11, "$1#");
        assertEquals("支付金额不足，无法解锁!", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppConfig.getCmobFlag(app));
    }

    @Test
    public void theIntegratedAppDownloadsWithItsProgressThenIsOfferedForInstall() {
        // The confirm screen offers this download only outside release builds (its WeChat
        // branch); this build is a release, so the step is run directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PayConfirmActivity confirm = Robolectric.buildActivity(PayConfirmActivity.class,
                new Intent(app, PayConfirmActivity.class).putIntegerArrayListExtra("bookIds", new ArrayList<>(Arrays.asList(1)))).setup().get();
        MyApplication.getInstance().fetchConfig(false);
        // fetchConfig's result is awaited until ConfigC holds an apk URL before the download
        // starts.
        Backend.await(() -> !ConfigC.getApkUrl(app).isEmpty());
        // Called by reflection rather than through a button on the confirm screen.
        ReflectionHelpers.callInstanceMethod(confirm, "downloadApk");
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.apk_progress_tittle), progress.getTitleView().getText().toString());
        // The install intent is peeked, not consumed, while waiting, then taken once it arrives.
        Backend.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(FileUtil.getDownloadDir(app) + "heji.apk").length() > 0);
        assertFalse(progress.isShowing());
    }
}
