/*
 * Drives the referral screens end to end under Robolectric against the test backend. Each test
 * signs up a user, seeds agent, invite and order rows through the SDK, then logs in from the
 * settings tab and opens ShareActivity. It then checks the figures, lists, dialogs and child
 * screens that open from there. The serial counter keeps names and phone numbers distinct within a
 * run, and setUp must assign name before agent() reads it. Saves, queries and view updates all
 * finish asynchronously, so the checks go through Backend.await or looper idling rather than plain
 * asserts.
 */
package com.pelvivia.xy.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.idle;
import static testsupport.Screens.next;
import static testsupport.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.bmob.minisdk.CmobObject;
import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.UpdateListener;
import cn.bmob.minisdk.util.SessionStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.ShareAgent;
import com.pelvivia.xy.main.bean.ShareAgentOrder;
import com.pelvivia.xy.main.bean.ShareAgentRelation;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.util.AesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppState;
import testsupport.Backend;
import testsupport.Screens;

/** The referral programme, from the home screen's settings tab: dashboard, agent, invites, earnings, cash-out. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Seeded from the clock modulo 100000 so reruns against the same backend start from new names,
     * then bumped on each use: a seed of 4321 gives name agent4321 and phone 13800004322.
     */
    private static int serial = (int) (System.currentTimeMillis() % 100000);

    private MyApplication app;
    private MainActivity main;
    private String name;

    @Before
    public void setUp() {
        app = Screens.start();
        // Each test gets its own agent name. Tests that need a second account assign name again
        // before calling agent(), because every helper below reads this field.
        name = "agent" + (serial++);
    }

    /**
     * Blocks through Screens.awaitSaved until the row's save callback has answered, so later
     * queries see the row.
     */
    private static void save(CmobObject row) {
        Screens.awaitSaved(listener -> row.save(RuntimeEnvironment.getApplication(), listener));
    }

    /** The user (with a phone, as the referral row asks) and, when vipLevel is given, an agent record. */
    private ShareAgent agent(Integer vipLevel, float balance, boolean valid, String purchaseFlag) {
        UserC user = new UserC();
        user.setUsername(name);
        user.setPassword("secret1");
        // Consumes one serial value for the phone, padded to eight digits. Child names built from
        // serial afterwards therefore differ from the one this call saw.
        user.setMobilePhoneNumber("138" + String.format("%08d", serial++));
        // An empty flag makes the user a non-buyer. onlyABuyerMayBecomeAnAgent passes the name
        // encrypted with AesUtil to make the second user a buyer.
        user.setNwoolfflagNew(purchaseFlag);
        Screens.signUp(user);
        // With no level, only the account exists, so the dashboard offers to make it an agent.
        if (vipLevel == null) {
            return null;
        }
        ShareAgent agent = new ShareAgent(name);
        agent.setVipLevel(vipLevel);
        agent.setBalance(balance);
        // A false valid makes the agent frozen, as the last part of the cash-out test shows on
        // screen.
        agent.setValid(valid);
        save(agent);
        return agent;
    }

    /**
     * Links username to this agent as a valid invite. The dashboard's invite counters and the
     * invite list count these rows.
     */
    private void invited(String username) {
        ShareAgentRelation relation = new ShareAgentRelation();
        relation.setAgentName(name);
        relation.setUsername(username);
        relation.setValid(true);
        save(relation);
    }

    /**
     * As the assertions below show, kind 1 appears as commission (佣金收入), kind 2 as a platform
     * reward (平台奖励) and kind 0 as a withdrawal (提现) shown by its amount.
     */
    private void order(int kind, String username, float amount, float fee) {
        ShareAgentOrder order = new ShareAgentOrder();
        order.setAgentName(name);
        order.setUsername(username);
        order.setOrderKind(kind);
        order.setTotalAmount(amount);
        order.setRealFee(fee);
        order.setValid(true);
        save(order);
    }

    /** Logs in on the settings tab, then opens its referral row ("推荐有奖"). */
    private ShareActivity dashboard() {
        // The login result has to reach the settings tab before the referral row is clicked, hence
        // the idle. next() returns the ShareActivity that the click started.
        main = Screens.mainOnSettingsTab();
        Screens.logInFromSettingsTab(main, name, "secret1");
        idle();
        Screens.settingsTab(main).findViewById(R.id.row_rating).performClick();
        return next(ShareActivity.class);
    }

    /**
     * Clicks the view with the given id in from, then returns the activity of class cls that the
     * click started.
     */
    private <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        from.findViewById(id).performClick();
        return next(cls);
    }

    private static void awaitText(Activity activity, int id, String value) {
        // Polls until the view's text equals value, since screens fill their fields only after
        // backend replies.
        Backend.await(() -> value.equals(text(activity, id)));
    }

    /**
     * A RecyclerView creates children only when laid out. Measuring it exactly 1080 by 8000 gives
     * room for a full page of rows, so getChildCount covers them. Each entry reads "name|num".
     */
    private static List<String> rowNames(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.name) + "|" + text(list.getChildAt(i), R.id.num));
        }
        return rows;
    }

    @Test
    public void theDashboardShowsTheAgentsFiguresAndARefreshShowsItsNewLevel() {
        ShareAgent agent = agent(2, 50f, true, "");
        // serial does not change between these two calls, so the invite and the commission order
        // name the same child.
        invited("child" + serial);
        order(1, "child" + serial, 23f, 6.9f);
        order(2, "", 0f, 5f);
        order(0, "openid", 10f, 10f);
        ShareActivity share = dashboard();
        // The level name is awaited. The assertions that follow read the other fields without
        // waiting, so they rely on those fields being filled by then.
        awaitText(share, R.id.vip_name_tv, "银牌代理");
        assertEquals(name, text(share, R.id.username_tv));
        assertEquals("VIP2", text(share, R.id.vip_level_tv));
        assertEquals("余额 ¥50.0", text(share, R.id.balance_tv));
        assertEquals("1", text(share, R.id.usernum_total_tv));
        assertEquals("1", text(share, R.id.usernum_today_tv));
        assertEquals("0", text(share, R.id.usernum_yesterday_tv));
        assertEquals("1", text(share, R.id.usernum_thismonth_tv));
        // Today's income is the commission 6.9 plus the platform reward 5, which is 11.9. The
        // kind-0 withdrawal of 10 is not counted.
        assertEquals("11.9", text(share, R.id.realfee_today_tv));

        ListView list = (ListView) share.findViewById(R.id.listView);
        // The three orders become three rows in an order the test does not rely on, so each row is
        // built fresh and picked out by its name.
        Backend.await(() -> list.getAdapter().getCount() == 3);
        View withdrawal = null;
        View commission = null;
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.name).equals("提现")) withdrawal = row;
            if (text(row, R.id.name).equals("佣金收入")) commission = row;
        }
        assertEquals("+6.9元", text(commission, R.id.num));
        assertEquals("child" + serial + "下单23.0元", text(commission, R.id.content));
        // a withdrawal row drawn into a recycled commission row keeps none of its text or colour
        int position = 0;
        while (!"提现".equals(text(list.getAdapter().getView(position, null, list), R.id.name))) position++;
        // Passing the commission row as convertView makes the adapter rebind a recycled row. A
        // withdrawal row must then show its own amount, an empty content line and no red_dark
        // colour.
        View recycled = list.getAdapter().getView(position, commission, list);
        assertEquals("10.0元", text(recycled, R.id.num));
        assertEquals("", text(recycled, R.id.content));
        assertNotEquals(ContextCompat.getColor(app, R.color.red_dark), ((TextView) recycled.findViewById(R.id.num)).getCurrentTextColor());

        // a level without a ShareLevel row: no earlier level's name is kept
        ShareAgent change = new ShareAgent(name);
        // The level is changed on the backend directly by objectId. The wait on done makes sure
        // the refresh reads the new value, and done holds the code and message if the update
        // fails.
        change.setVipLevel(7);
        AtomicReference<String> done = new AtomicReference<>();
        change.update(app, agent.getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {
                done.set("ok");
            }

            @Override
            public void onFailure(int code, String msg) {
                done.set(code + msg);
            }
        });
        Backend.await(() -> done.get() != null);
        ((SmartRefreshLayout) share.findViewById(R.id.refreshLayout)).autoRefresh();
        // Advancing the looper clock lets the refresh header's animation run and its requests go
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitText(share, R.id.vip_level_tv, "VIP7");
        idle();
        assertEquals("推广新人", text(share, R.id.vip_name_tv));

        // a refresh whose requests fail ends all the same
        SessionStore session = new SessionStore(app);
        String api = session.getString("api", "");
        // Points the SDK's api base at a closed local port so every request fails. The saved value
        // is put back before the toast assertion so that later tests reach the real backend.
        session.put("api", "http://127.0.0.1:1");
        SmartRefreshLayout refresh = share.findViewById(R.id.refreshLayout);
        awaitRefreshEnd(refresh); // the last refresh has finished closing
        AppState.reset(); // the SDK starts over, so its handshake also goes to that host
        // Asserted so the test stops here if the layout refuses to start a new refresh.
        assertTrue(refresh.autoRefresh());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitRefreshEnd(refresh);
        session.put("api", api);
        // Only the prefix is checked, since the rest of the toast carries the failure details.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取信息失败"));
    }

    private static void awaitRefreshEnd(SmartRefreshLayout refresh) {
        Backend.await(() -> {
            // Each poll moves the looper 100 ms so that the layout's close animation can finish.
            // The state returns to None only once the refresh is fully over.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return refresh.getState() == RefreshState.None;
        });
    }

    @Test
    public void onlyABuyerMayBecomeAnAgent() {
        // No agent record and an empty purchase flag, so the user is not a buyer.
        agent(null, 0f, true, "");
        ShareActivity share = dashboard();
        MaterialDialog offer = Screens.awaitDialog("成为推广大使");
        assertEquals("成为推广大使", offer.getTitleView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        // A non-buyer who accepts only gets this toast. Declining then finishes the screen.
        assertEquals("只有购买过课本的账号才能开通推广代理", ShadowToast.getTextOfLatestToast());
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(share.isFinishing());

        name = "agent" + (serial++);
        agent(null, 0f, true, AesUtil.encrypt(name, "$5#"));
        share = dashboard();
        // ShadowDialog still returns the first offer until the new screen shows its own. The wait
        // therefore needs a different MaterialDialog carrying the same title.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != offer
                && "成为推广大使".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(() -> ShadowToast.showedToast("开通成功"));
        AtomicReference<List<ShareAgent>> agents = new AtomicReference<>();
        // Queries the backend directly, so the check covers the stored record and not just the
        // toast. Exactly one agent row must exist for the name.
        CmobQuery<ShareAgent> query = new CmobQuery<ShareAgent>();
        query.addWhereEqualTo("agentName", name);
        query.findObjects(app, new FindListener<ShareAgent>() {
            @Override
            public void onSuccess(List<ShareAgent> list) {
                agents.set(list);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        Backend.await(() -> agents.get() != null);
        assertEquals(1, agents.get().size());
    }

    @Test
    public void rewardRulesAndTheVipPageShowTheLevelsHandedToThem() {
        agent(3, 0f, true, "");
        ShareActivity share = dashboard();
        awaitText(share, R.id.vip_name_tv, "金牌代理");
        ShareRemarkActivity rules = open(share, R.id.tv_right, ShareRemarkActivity.class);
        ListView levels = (ListView) rules.findViewById(R.id.level_lv);
        // The rules screen lists three levels, the first being VIP1 普通代理.
        assertEquals(3, levels.getAdapter().getCount());
        assertEquals("VIP1 普通代理", levels.getAdapter().getItem(0));

        ShareVipLevelActivity vip = open(share, R.id.vip_level_ll, ShareVipLevelActivity.class);
        assertTrue(text(vip, R.id.level_header_tv).startsWith("当前等级：VIP3 金牌代理"));
        // Position 2 is the third level, which carries the current-level mark for this VIP3 agent.
        assertEquals("VIP3 金牌代理（当前）", ((ListView) vip.findViewById(R.id.level_lv)).getAdapter().getItem(2));
    }

    /**
     * The device's gallery. Robolectric's legacy graphics read no file through ImageDecoder, which
     * MediaStore's insertImage uses on SDK 35, so here the gallery reads the saved file with
     * BitmapFactory and keeps its path.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        /**
         * Path of the last image stored, static so the test can read it after the dialog's save
         * has run.
         */
        static String saved;

        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description)
                throws FileNotFoundException {
            // A file that does not decode fails as the real method may, with
            // FileNotFoundException, so an unreadable QR file does not count as saved.
            if (BitmapFactory.decodeFile(imagePath) == null) {
                throw new FileNotFoundException(imagePath);
            }
            saved = imagePath;
            // The same content URI is returned for every image. The test checks only that a URI
            // comes back.
            return "content://media/external/images/media/1";
        }
    }

    @Test
    @Config(shadows = Gallery.class)
    public void theInviteLinkCarriesTheEncryptedNameAndItsQrCodeIsSaved() {
        agent(1, 0f, true, "");
        // Storage permissions are granted up front so that saving the QR code runs without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShareActivity share = dashboard();
        awaitText(share, R.id.vip_level_tv, "VIP1");
        share.findViewById(R.id.share_url_btn).performClick();
        // The share button starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String sent = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text has words before the link, so the link is cut from its first "http". Its
        // pname parameter must decrypt to the agent's name.
        String link = sent.substring(sent.indexOf("http"));
        assertEquals(name, AesUtil.decrypt(Uri.parse(link).getQueryParameter("pname")));

        share.findViewById(R.id.share_zxing_btn).performClick();
        MaterialDialog qr = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("邀请二维码", qr.getTitleView().getText().toString());
        ImageView image = (ImageView) qr.getCustomView();
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
        // The positive button saves the code image through the Gallery shadow. The saved file must
        // then be non-empty.
        qr.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Gallery.saved).length() > 0);
    }

    @Test
    public void invitedUsersAreCountedAndPagedByDayAndChosenMonth() throws Exception {
        agent(1, 0f, true, "");
        // Sixteen invites are one more than the first page of 15 rows awaited below, so loading
        // more must fetch exactly one extra.
        for (int i = 0; i < 16; i++) {
            invited("child" + serial + "_" + i);
        }
        Thread.sleep(1100); // the list shows rows made at least a second before it asks
        ShareActivity share = dashboard();
        awaitText(share, R.id.usernum_today_tv, "16");
        // The today counter opens the invite list, whose header counts all 16.
        ShareAgentChildActivity invites = open(share, R.id.usernum_today_ll, ShareAgentChildActivity.class);
        awaitText(invites, R.id.total_tv, "累计邀请注册人数 16");
        RecyclerView list = (RecyclerView) invites.findViewById(R.id.recyclerView);
        Backend.await(() -> list.getAdapter().getItemCount() == 15);
        assertTrue(rowNames(list).get(0).startsWith("成功邀请|child"));
        ((SmartRefreshLayout) invites.findViewById(R.id.refreshLayout)).autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Backend.await(() -> list.getAdapter().getItemCount() == 16);

        RadioGroup tabs = (RadioGroup) invites.findViewById(R.id.query_time_sg);
        // The second tab's range holds none of the invites just made, so the header drops to 0.
        tabs.getChildAt(1).performClick();
        awaitText(invites, R.id.total_tv, "累计邀请注册人数 0");
        // The fourth tab picks a month and reveals date_tv for choosing it.
        tabs.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, invites.findViewById(R.id.date_tv).getVisibility());
        invites.findViewById(R.id.date_tv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // An early month with no invites shows 0. Its label gives the year, then the 1-based
        // month.
        picker.updateDate(2020, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2020年1月", text(invites, R.id.date_tv));
        awaitText(invites, R.id.total_tv, "累计邀请注册人数 0");
        invites.findViewById(R.id.date_tv).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // Picking the current month brings back all 16 invites.
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitText(invites, R.id.total_tv, "累计邀请注册人数 16");
    }

    @Test
    public void earningsAreCountedAndSummedWithTheirRows() throws Exception {
        agent(1, 0f, true, "");
        // These are the same three orders as on the dashboard. Only the commission and the reward
        // count as income, giving two receipts worth 11.9.
        order(1, "child" + serial, 23f, 6.9f);
        order(2, "", 0f, 5f);
        order(0, "openid", 10f, 10f);
        Thread.sleep(1100);
        ShareActivity share = dashboard();
        awaitText(share, R.id.realfee_today_tv, "11.9");
        ShareOrderDetailActivity earnings = open(share, R.id.realfee_today_ll, ShareOrderDetailActivity.class);
        awaitText(earnings, R.id.count_tv, "收款笔数 2");
        assertEquals("收款共计 ￥11.9", text(earnings, R.id.total_tv));
        RecyclerView list = (RecyclerView) earnings.findViewById(R.id.recyclerView);
        Backend.await(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(rowNames(list).containsAll(java.util.Arrays.asList("平台奖励|+5.0元", "佣金收入|+6.9元")));

        ((RadioGroup) earnings.findViewById(R.id.query_time_sg)).getChildAt(1).performClick();
        awaitText(earnings, R.id.count_tv, "收款笔数 0");
        ((RadioGroup) earnings.findViewById(R.id.query_time_sg)).getChildAt(3).performClick();
        earnings.findViewById(R.id.date_tv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Calendar months start at 0, while the label shows them from 1.
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(earnings, R.id.date_tv));
        awaitText(earnings, R.id.count_tv, "收款笔数 2");
    }

    @Test
    public void cashOutChecksTheAmountPaysOnceAMinuteAndAFrozenAgentIsRefused() throws Exception {
        agent(1, 50f, true, "");
        // A withdrawal of 20 seeded today. It later makes the history two rows worth 30 together
        // with the 10 paid here.
        order(0, "openid", 20f, 20f);
        Thread.sleep(1100);
        ShareActivity share = dashboard();
        awaitText(share, R.id.balance_tv, "余额 ¥50.0");
        share.findViewById(R.id.cashout_ll).performClick();
        // The cash-out screen is started for a result. The test builds it from the recorded intent
        // because Robolectric does not launch it.
        Intent intent = shadowOf(share).getNextStartedActivityForResult().intent;
        ShareCashoutActivity cashout = Robolectric.buildActivity(ShareCashoutActivity.class, intent).setup().get();
        assertEquals("50.0", text(cashout, R.id.balance_tv));
        EditText amount = (EditText) cashout.findViewById(R.id.et_account);
        // 9 is under the minimum of 10, and 51 is over the balance of 50. Each is refused by a
        // toast before any request is sent.
        amount.setText("9");
        cashout.findViewById(R.id.confirm_btn).performClick();
        assertEquals("提现金额不能小于10元", ShadowToast.getTextOfLatestToast());
        amount.setText("51");
        cashout.findViewById(R.id.confirm_btn).performClick();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        amount.setText("10");
        cashout.findViewById(R.id.confirm_btn).performClick();
        Backend.await(() -> "提现成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cashout.isFinishing());
        // Handing RESULT_OK back to the dashboard makes it reload the balance: 50 less 10 is 40.
        shadowOf(share).receiveResult(intent, Activity.RESULT_OK, new Intent());
        awaitText(share, R.id.balance_tv, "余额 ¥40.0");

        share.findViewById(R.id.cashout_ll).performClick();
        cashout = Robolectric.buildActivity(ShareCashoutActivity.class, shadowOf(share).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) cashout.findViewById(R.id.et_account)).setText("10");
        cashout.findViewById(R.id.confirm_btn).performClick();
        // A second request inside a minute of the first payout is refused.
        assertEquals("两次提现请求必须间隔1分钟", ShadowToast.getTextOfLatestToast());

        // the history lists rows at least a second old
        Thread.sleep(1100);
        ShareCashoutOrderDetailActivity history = open(cashout, R.id.tv_right, ShareCashoutOrderDetailActivity.class);
        awaitText(history, R.id.count_tv, "提现笔数 2");
        assertEquals("提现共计 ￥30.0", text(history, R.id.total_tv));
        // The history screen hides the time-range bar that the other lists show.
        assertEquals(View.GONE, history.findViewById(R.id.query_rl).getVisibility());
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recyclerView);
        Backend.await(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(rowNames(list).contains("提现|10.0元"));

        name = "agent" + (serial++);
        agent(1, 50f, false, "");
        share = dashboard();
        // A frozen agent's name carries a suffix, and cash-out is refused with a toast instead of
        // opening the screen.
        awaitText(share, R.id.username_tv, name + "（已冻结）");
        share.findViewById(R.id.cashout_ll).performClick();
        assertEquals("您的账号涉嫌违规，已被冻结，不支持提现，若有疑问请联系客服", ShadowToast.getTextOfLatestToast());
    }
}
