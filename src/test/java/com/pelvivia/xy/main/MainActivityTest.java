/*
 * Drives MainActivity's tabs, buttons and start-up checks, plus the splash, under Robolectric.
 * Backend starts once per class, and AppState is reset around it and after each test. setUp binds
 * the download service before any launch. launch() builds the launcher intent's activity through
 * setup and then drains the main looper, so work posted during start-up has run before the
 * asserts. Each test arranges files, preferences or storage stats first, because the activity
 * reads them while it launches. The helpers shown and textColor report which tab fragment is
 * visible and which label is highlighted.
 */
package com.pelvivia.xy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import com.pelvivia.xy.main.activity.BindPhoneActivity;
import com.pelvivia.xy.main.activity.MoreBookActivity;
import com.pelvivia.xy.main.activity.SettingActivity;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.core.common.AppConfig;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppState;
import testsupport.Backend;

/** The home screen: its tabs, its buttons and the checks it runs at start; and the splash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MyApplication app;

    @BeforeClass
    public static void startBackend() {
        // Reset comes before the start, so no state left by an earlier class reaches this one.
        AppState.reset();
        Backend.start();
    }

    @After
    public void dropAppState() {
        AppState.reset();
    }

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The store tab's downloader needs this binding in place before any activity is launched.
        AppStartTest.bindDownloadService(app);
    }

    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs the main-looper tasks queued during setup, so start-up checks and fragment
        // transactions have finished.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean shown(Activity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment restored but hidden is still found by its tag; only one that is added and not
        // hidden counts as shown.
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    private static int textColor(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void opensTheLocalTabWhenABookIsDownloadedAndKeepsTheChosenTabOnRecreate() throws Exception {
        // a downloaded book on disk: the next book list from the backend marks it and records a
        // local book
        File bookDir = new File(FileUtil.getFileDir(app) + "rjyy3s");
        // mkdirs returns false if the directory already exists, so leftover files from a run fail
        // here rather than later.
        assertTrue(bookDir.mkdirs() && new File(bookDir, "zu.l").createNewFile());
        // fetchBooks completes asynchronously; the stored flag is what marks that it found the
        // local book.
        app.fetchBooks();
        Backend.await(() -> PrefsUtil.getBoolean(app, "IS_HAVE_LOCAL_BOOK", false));
        // The book whose localPathFlag matches the directory is recorded with downFlag 2.
        assertEquals(2, app.getDb().selector(Book.class).where("localPathFlag", "=", "rjyy3s")
                .findFirst().getDownFlag());

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertTrue(shown(activity, "local"));
        // With a local book recorded, the store tab is never created at launch.
        assertNull(activity.getFragmentManager().findFragmentByTag("store"));

        activity.findViewById(R.id.setting_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, "setting"));
        assertFalse(shown(activity, "local"));
        int hot = app.getResources().getColor(R.color.navi_text_hot);
        assertEquals(hot, textColor(activity, R.id.setting_text));
        assertEquals(app.getResources().getColor(R.color.navi_text), textColor(activity, R.id.local_text));

        // Recreation goes through saved state, which must restore both the selected tab and its
        // highlight.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertTrue(shown(activity, "setting"));
        assertFalse(shown(activity, "local"));
        // the saved state brings back the hidden tab too
        assertNotNull(activity.getFragmentManager().findFragmentByTag("local"));
        assertEquals(hot, textColor(activity, R.id.setting_text));

        activity.findViewById(R.id.store_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, "store"));
        assertFalse(shown(activity, "setting"));
    }

    @Test
    public void homeButtonsShareRateAndOpenMoreBooksAndSettings() {
        MainActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        // Drains the activities started during launch, so each click below is matched with its own
        // intent.
        while (shadow.getNextStartedActivity() != null) {
        }

        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("点读机", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("好爸妈点读"));
        // The share text ends with the download URL taken from ConfigC.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址:" + ConfigC.getMoreBookUrl(app)));

        activity.findViewById(R.id.rate_btn).performClick();
        Intent market = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.pelvivia.xy.hbmdd"), market.getData());

        activity.findViewById(R.id.more_btn).performClick();
        assertEquals(MoreBookActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.option_btn).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings opens for a result with request code 5.
        assertEquals(5, settings.requestCode);
    }

    @Test
    public void startupChecksWarnOfLowSpaceFetchTheConfigPromptForThePhoneAndCheckForUpdates() {
        // a signed-in user whose phone is not verified, with the prompt on in the stored config
        PrefsUtil.putString2(app, "user", "{\"objectId\":\"u1\",\"username\":\"reader1\","
                + "\"mobilePhoneNumber\":\"13800000000\",\"mobilePhoneNumberVerified\":false}");
        PrefsUtil.putBoolean2(app, "IS_BIND_PHONE_TIP", true);
        // 100 blocks with only 10 free is little enough to trigger the low-space toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);

        MainActivity activity = launch().get();

        assertTrue(ShadowToast.showedToast("SD卡空间不足，可能影响软件使用喔"));
        // The bind-phone prompt opens because the stored user's number is unverified and the
        // prompt flag is on.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), prompt.getComponent().getClassName());
        // the backend's ConfigC 123456789 is saved: its customer-service QQ replaces the default
        Backend.await(() -> "100000001".equals(ConfigC.getKfQQ(app)));
        // The start-up check records today as its last draw check date.
        assertEquals(DateUtils.getCurrentDate(), AppConfig.getLastDrawCheckDate(app));
        // ConfigC does not ask for the app's own updater, so the update SDK checks this package
        assertEquals(app.getPackageName(),
                com.qihoo.appstore.common.updatesdk.lib.UpdateHelper.getInstance().getCheckedPackage());
    }

    @Test
    public void aConfigWithoutFeedbackQuestionsIsStoredWhole() {
        ConfigC config = new ConfigC();
        config.setAllowBookRefresh(true);
        // Saving a config that has no feedback questions must still store its other fields, as the
        // flag read back shows.
        config.save2Local(app);
        assertTrue(ConfigC.isAllowBookRefresh(app));
    }

    @Test
    public void updateCheckUsesTheAppsOwnUpdaterWhenTheConfigSaysSo() {
        // This flag makes launch use the app's own updater instead of the update SDK.
        PrefsUtil.putBoolean2(app, "IS_USE_MY_UPDATE", true);
        launch();
        // no install package named in the config: the app's own updater finds nothing newer
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashOpensThePageReaderAfterItsWait() {
        SpashActivity splash = Robolectric.buildActivity(SpashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        Intent next = null;
        // the splash's thread starts the reader, then finishes: both are waited for
        for (int waited = 0; (next == null || !splash.isFinishing()) && waited < 10_000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null) {
                next = shadow.getNextStartedActivity();
            }
            // The test sleeps only while something is still missing, so the loop ends without an
            // extra wait.
            if (next == null || !splash.isFinishing()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        assertNotNull(next);
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        // The reader is opened without a BookID extra.
        assertFalse(next.hasExtra("BookID"));
        assertTrue(splash.isFinishing());
    }
}
