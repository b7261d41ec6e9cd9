/*
 * Main screen activity that builds one of three home layouts, chosen by AppConfig flags. One is a
 * three-tab screen whose local, store and setting fragments are shown and hidden in one container.
 * Another is a full-screen grid of shelf books over a screen-sized background bitmap. The third is
 * a single enter button that opens the current book. After any layout, onCreate refreshes the
 * badge, runs startup checks (storage warning, remote config, phone-binding prompt, update check)
 * and raises the media volume. Book, payment and settings screens are started for a result, and
 * onActivityResult routes request codes 1, 2, 3 and 5 back into currentBook, the local tab or the
 * settings fragment. Views and fragments of one layout stay null in the others, so code using them
 * either checks for null or assumes that layout is active.
 */
package com.pelvivia.xy.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobUser;

import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.core.common.BitmapUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.MarketUtils;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.activity.BaseActivity;
import com.pelvivia.xy.main.activity.BindPhoneActivity;
import com.pelvivia.xy.main.activity.LoginActivity;
import com.pelvivia.xy.main.activity.MoreBookActivity;
import com.pelvivia.xy.main.activity.PayActivity;
import com.pelvivia.xy.main.activity.PayConfirmActivity;
import com.pelvivia.xy.main.activity.SettingActivity;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.heji.LocalFragment;
import com.pelvivia.xy.main.heji.SettingFragment;
import com.pelvivia.xy.main.heji.StoreFragment;
import com.pelvivia.xy.main.pay.gateway.PayManager;
import com.pelvivia.xy.main.util.BadgeView;
import com.pelvivia.xy.main.util.BookGridAdapter;
import com.pelvivia.xy.main.util.ContentGridView;
import com.pelvivia.xy.main.util.EventListener;
import com.pelvivia.xy.main.util.HuanXinHelper;
import com.pelvivia.xy.main.util.PointerPopupWindow;
import com.pelvivia.xy.main.util.autoupdate.AutoUpdater;
import com.umeng.socialize.UMShareAPI;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;

/**
 * onClick handles the three tab containers wired in bindTabViews plus the share_btn, rate_btn,
 * more_btn, option_btn and unlock_btn ids. EventListener.onEvent only refreshes the badge.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, EventListener {
    /**
     * Tag for the log line written at the start of onClick.
     */
    private final String logTag = "MainActivity";
    /**
     * Holds the activity itself, since onCreate sets it to this, not the application context. The
     * toasts and popup sizing below call getApplicationContext() or getResources() on it as
     * needed.
     */
    public Context appContext;

    /**
     * Book that the enter button opens and the purchase popup pays for. loadCurrentBook fills it,
     * and onActivityResult replaces it when a book page returns RESULT_OK with an id found in the
     * database. It stays null while neither has found a book.
     */
    private Book currentBook = null;
    /**
     * Index of the visible tab, as selectTab uses it: 0 local, 1 store, 2 setting.
     * onSaveInstanceState stores it under "neo" so the same tab comes back after the activity is
     * recreated.
     */
    private int currentTab = 0;

    /**
     * Tab-bar views looked up in bindTabViews. Only the release layout sets them, so they are null
     * in the other two layouts.
     */
    private View localLayout;
    private View storeLayout;
    private View settingLayout;
    private ImageView localImage;
    private ImageView storeImage;
    private ImageView settingImage;
    private TextView localText;
    private TextView storeText;
    private TextView settingText;
    /**
     * Taken only in the release layout. The three fragment fields below are first filled from it
     * by tag, and any still missing are created by selectTab on first use.
     */
    private FragmentManager fragmentManager;
    /**
     * Each fragment is either restored by tag in onCreate or created in selectTab. Null means that
     * tab has not been added in this activity instance.
     */
    private LocalFragment localFragment;
    private StoreFragment storeFragment;
    private SettingFragment settingFragment;

    /**
     * Exists only in the single-book layout. Pressing it opens currentBook once one is loaded.
     */
    private ImageView enterButton;
    /**
     * Badge target handed to HuanXinHelper. The release layout creates a new BadgeView; the other
     * two layouts take the badge_iv view from their XML.
     */
    private View badgeView;

    /**
     * Grid and adapter of the debug layout, both created in showBookList. onActivityResult reloads
     * the adapter's books only under the same flag, since they are null elsewhere.
     */
    private ContentGridView bookGrid;
    private BookGridAdapter bookAdapter;

    /**
     * Optional hook offered each first-finger ACTION_DOWN in dispatchTouchEvent. Null means
     * touches go through normal dispatch.
     */
    private TouchInterceptor touchInterceptor;

    /**
     * Replaces any earlier interceptor; passing null turns interception off.
     */
    public void setTouchInterceptor(TouchInterceptor interceptor) {
        touchInterceptor = interceptor;
    }

    /**
     * When the interceptor claims a down event, it is not passed to super. No view under the
     * finger receives it, so none becomes the target for the rest of that gesture. Moves, ups and
     * downs the interceptor declines all go through super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Secondary fingers report ACTION_POINTER_DOWN rather than ACTION_DOWN, so only the first
        // finger of a gesture is offered to the interceptor.
        if (touchInterceptor != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchInterceptor.intercept(ev)) {
                return false; // 拦截，不再分发事件
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Callback for setTouchInterceptor. intercept receives a first-finger ACTION_DOWN and returns
     * true to swallow it, or false to let normal dispatch continue.
     */
    public interface TouchInterceptor {
        boolean intercept(MotionEvent ev);
    }

    /**
     * Both the event type and its payload are ignored; every event only re-runs updateBadge.
     */
    @Override
    public void onEvent(String type, Object object) {
        updateBadge();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts this activity but it is not the root of its task, the app is
        // already running underneath. Finishing drops this new copy so the existing task shows as
        // it was. The return skips all setup, so no layout is ever set, which onDestroy has to
        // tolerate.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            // Only a launcher start (MAIN action with the LAUNCHER category) is dropped. Any other
            // intent reaching a non-root instance carries on with normal setup.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }

        appContext = this;
        // The three layouts are mutually exclusive. The release flag gives the tab bar with
        // fragments, the debug flag the full-screen book grid, and neither flag the single-book
        // screen. If both flags were true, the release branch wins because it is tested first.
        if (AppConfig.isReleaseBuild()) {
            setStatusBarDrawable(R.drawable.bg_statusbar);

            // activity_main1 must contain the tab-bar ids bindTabViews looks up and the content
            // container selectTab adds fragments to.
            setContentView(R.layout.activity_main1);
            badgeView = new BadgeView(appContext);
            // The default tab is 0 (local) when the IS_HAVE_LOCAL_BOOK preference is true,
            // otherwise 1 (store). For example, a fresh install with no stored preference reads
            // false and opens on the store tab.
            currentTab = PrefsUtil.getBoolean(this.getApplicationContext(), "IS_HAVE_LOCAL_BOOK", false) ? 0 : 1;
            // Must run before selectTab, which sets icons and text colours on these views and
            // would otherwise hit null fields.
            bindTabViews();

            // On recreation the saved index overrides the preference-based default picked two
            // lines above.
            if (savedInstanceState != null) {
                currentTab = savedInstanceState.getInt("neo");
            }

            // After recreation, the FragmentManager restores fragments that were added earlier.
            // Looking them up by the same tags selectTab adds them with keeps selectTab from
            // adding a second copy of each tab. A null result means that tab has not been added
            // yet.
            fragmentManager = getFragmentManager();
            localFragment = (LocalFragment) fragmentManager.findFragmentByTag("local");
            storeFragment = (StoreFragment) fragmentManager.findFragmentByTag("store");
            settingFragment = (SettingFragment) fragmentManager.findFragmentByTag("setting");
            selectTab(currentTab);

        } else if (AppConfig.isDebugBuild()) {
            // 隐藏状态栏，全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // activity_main2 supplies badge_iv, main_layout for the background and
            // content_gridview for showBookList.
            setContentView(R.layout.activity_main2);
            
            badgeView = findViewById(R.id.badge_iv);
            // Screen width and height in pixels are passed as the target size for decoding the
            // background bitmap.
            int imageWidth = AppInfoUtils.getScreenWidth(this.getApplicationContext());
            int imageHeight = AppInfoUtils.getScreenHeight(this.getApplicationContext());
            LogUtil.info("bmob", imageHeight + " " + imageWidth);


            // onDestroy casts main_layout's background back to a BitmapDrawable and recycles its
            // bitmap, so that background must stay the drawable built here.
            Bitmap bitmap = BitmapUtils.decodeBitmap(getResources(), R.drawable.bg_firstpage, imageWidth, imageHeight);
            BitmapDrawable bg = new BitmapDrawable(getResources(), bitmap);
            // Set background to layout
            findViewById(R.id.main_layout).setBackgroundDrawable(bg);

            // 999 matches none of showBookList's pack cases, so the grid shows the shelf books as
            // loaded, with no built-in list seeded.
            showBookList(999);
        } else {
            setStatusBarDrawable(R.drawable.bg_statusbar_firstpage);

            // activity_main supplies badge_iv and enter_btn; it has no tab bar and no book grid.
            setContentView(R.layout.activity_main);
            badgeView = findViewById(R.id.badge_iv);

            enterButton = (ImageView) findViewById(R.id.enter_btn);
            // Darkens the button while pressed. Returning false leaves the event unconsumed, so
            // the click listener below still fires on release. ACTION_CANCEL also clears the
            // filter, so a press that slides away does not leave the button dark.
            enterButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView view = (ImageView) v;
                    // overlay is black with transparency of 0x66
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // 0x66 is 102 of 255, so the black overlay is about 40 percent opaque.
                        view.setColorFilter(Color.parseColor("#66000000"));
                        view.invalidate();
                    } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        view.clearColorFilter();
                        view.invalidate();
                    }
                    return false;
                }
            });
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until loadCurrentBook or a returning book page has set
                    // currentBook.
                    if (currentBook != null) {
                        openBookPage(currentBook);
                    }
                }
            });

            // Fills currentBook before the user can press the enter button.
            loadCurrentBook();
        }

        // Runs for all three layouts; updateBadge skips any badge anchor the current layout lacks.
        updateBadge();
        showPromotion();

        // Do startup tasks after above view loaded
        runStartupChecks();

        // When some content is unlocked but the stored AppConfig.getCmobFlag value or the stored
        // user name is empty, the activity closes. finish() only schedules the close, so the
        // volume code below still runs in this call.
        if (FileUtil.hasAnyUnlock(getApplicationContext())) {
            if (StringUtils.isEmpty(AppConfig.getCmobFlag(getApplicationContext())) || StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext()))) {
                finish();
            }
        }

        // 设置多媒体音量，不足最大音量一半时调到一半
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Integer division rounds down. With a maximum of 15, halfMaxVolume is 7: a current volume
        // of 5 is raised to 7, while 7 or more is left alone. FLAG_PLAY_SOUND makes the system
        // play its feedback tone for the change.
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int halfMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        if (streamVolume < halfMaxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, halfMaxVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * Loads the book with the fixed id from the database into currentBook. When no row is found,
     * the Book table is dropped, a Book is built by the switch below, and it is saved. Database
     * errors do not escape: a full disk and any other exception each end in a toast, leaving
     * currentBook at whatever value it reached.
     */
    public void loadCurrentBook() {
        try {
            int packId = 999;
            currentBook = MyApplication.getInstance().getDb().findById(Book.class, packId);
            // 数据库中没有默认书时，重建表并保存默认书
            if (currentBook == null) {
                // Dropping the table removes every stored Book row, not only the missing one,
                // before the single book from the switch is saved.
                MyApplication.getInstance().getDb().dropTable(Book.class);
                // Ids come in blocks, one per edition and subject. Each block runs upward by
                // grade, with the 上 term before the 下 term: 5–12, 13–17, 21–32, 41–52, 61–72,
                // 81–92, 101–112, 121–132, 133–144 and 1021–1032. Every row passes an empty third
                // argument. Rows with ids 5–12 and 21–144 carry the same values as the seed lists
                // in showBookList.
                switch (packId) {
                    case 5: {
                        currentBook = new Book(5, "人教版PEP英语三上", "", "人教版PEP", "英语", "三年级", "上", "p331");
                        break;
                    }
                    case 6: {
                        currentBook = new Book(6, "人教版PEP英语三下", "", "人教版PEP", "英语", "三年级", "下", "p332");
                        break;
                    }
                    case 7: {
                        currentBook = new Book(7, "人教版PEP英语四上", "", "人教版PEP", "英语", "四年级", "上", "p341");
                        break;
                    }
                    case 8: {
                        currentBook = new Book(8, "人教版PEP英语四下", "", "人教版PEP", "英语", "四年级", "下", "p342");
                        break;
                    }
                    case 9: {
                        currentBook = new Book(9, "人教版PEP英语五上", "", "人教版PEP", "英语", "五年级", "上", "p351");
                        break;
                    }
                    case 10: {
                        currentBook = new Book(10, "人教版PEP英语五下", "", "人教版PEP", "英语", "五年级", "下", "p352");
                        break;
                    }
                    case 11: {
                        currentBook = new Book(11, "人教版PEP英语六上", "", "人教版PEP", "英语", "六年级", "上", "p361");
                        break;
                    }
                    case 12: {
                        currentBook = new Book(12, "人教版PEP英语六下", "", "人教版PEP", "英语", "六年级", "下", "p362");
                        break;
                    }
                    case 13: {
                        // Ids 13–16 cover two grades with two terms each, and 17 is a single 全
                        // entry for the last grade, so this block has five rows instead of the
                        // usual twelve.
                        currentBook = new Book(13, "人教版英语七上", "", "人教版", "英语", "七年级", "上", "p371");
                        break;
                    }
                    case 14: {
                        currentBook = new Book(14, "人教版英语七下", "", "人教版", "英语", "七年级", "下", "p372");
                        break;
                    }
                    case 15: {
                        currentBook = new Book(15, "人教版英语八上", "", "人教版", "英语", "八年级", "上", "p381");
                        break;
                    }
                    case 16: {
                        currentBook = new Book(16, "人教版英语八下", "", "人教版", "英语", "八年级", "下", "p382");
                        break;
                    }
                    case 17: {
                        currentBook = new Book(17, "人教版英语九年级", "", "人教版", "英语", "九年级", "全", "p391");
                        break;
                    }

                    // Ids 21–32 are the rows showBookList seeds for pack 902.
                    case 21: {
                        currentBook = new Book(21, "人教版语文一上", "", "人教版", "语文", "一年级", "上", "p411");
                        break;
                    }
                    case 22: {
                        currentBook = new Book(22, "人教版语文一下", "", "人教版", "语文", "一年级", "下", "p412");
                        break;
                    }
                    case 23: {
                        currentBook = new Book(23, "人教版语文二上", "", "人教版", "语文", "二年级", "上", "p421");
                        break;
                    }
                    case 24: {
                        currentBook = new Book(24, "人教版语文二下", "", "人教版", "语文", "二年级", "下", "p422");
                        break;
                    }
                    case 25: {
                        currentBook = new Book(25, "人教版语文三上", "", "人教版", "语文", "三年级", "上", "p431");
                        break;
                    }
                    case 26: {
                        currentBook = new Book(26, "人教版语文三下", "", "人教版", "语文", "三年级", "下", "p432");
                        break;
                    }
                    case 27: {
                        currentBook = new Book(27, "人教版语文四上", "", "人教版", "语文", "四年级", "上", "p441");
                        break;
                    }
                    case 28: {
                        currentBook = new Book(28, "人教版语文四下", "", "人教版", "语文", "四年级", "下", "p442");
                        break;
                    }
                    case 29: {
                        currentBook = new Book(29, "人教版语文五上", "", "人教版", "语文", "五年级", "上", "p451");
                        break;
                    }
                    case 30: {
                        currentBook = new Book(30, "人教版语文五下", "", "人教版", "语文", "五年级", "下", "p452");
                        break;
                    }
                    case 31: {
                        currentBook = new Book(31, "人教版语文六上", "", "人教版", "语文", "六年级", "上", "p461");
                        break;
                    }
                    case 32: {
                        currentBook = new Book(32, "人教版语文六下", "", "人教版", "语文", "六年级", "下", "p462");
                        break;
                    }

                    // Ids 41–52 are the rows showBookList seeds for pack 903.
                    case 41: {
                        currentBook = new Book(41, "人教版数学一上", "", "人教版", "数学", "一年级", "上", "p511");
                        break;
                    }
                    case 42: {
                        currentBook = new Book(42, "人教版数学一下", "", "人教版", "数学", "一年级", "下", "p512");
                        break;
                    }
                    case 43: {
                        currentBook = new Book(43, "人教版数学二上", "", "人教版", "数学", "二年级", "上", "p521");
                        break;
                    }
                    case 44: {
                        currentBook = new Book(44, "人教版数学二下", "", "人教版", "数学", "二年级", "下", "p522");
                        break;
                    }
                    case 45: {
                        currentBook = new Book(45, "人教版数学三上", "", "人教版", "数学", "三年级", "上", "p531");
                        break;
                    }
                    case 46: {
                        currentBook = new Book(46, "人教版数学三下", "", "人教版", "数学", "三年级", "下", "p532");
                        break;
                    }
                    case 47: {
                        currentBook = new Book(47, "人教版数学四上", "", "人教版", "数学", "四年级", "上", "p541");
                        break;
                    }
                    case 48: {
                        currentBook = new Book(48, "人教版数学四下", "", "人教版", "数学", "四年级", "下", "p542");
                        break;
                    }
                    case 49: {
                        currentBook = new Book(49, "人教版数学五上", "", "人教版", "数学", "五年级", "上", "p551");
                        break;
                    }
                    case 50: {
                        currentBook = new Book(50, "人教版数学五下", "", "人教版", "数学", "五年级", "下", "p552");
                        break;
                    }
                    case 51: {
                        currentBook = new Book(51, "人教版数学六上", "", "人教版", "数学", "六年级", "上", "p561");
                        break;
                    }
                    case 52: {
                        currentBook = new Book(52, "人教版数学六下", "", "人教版", "数学", "六年级", "下", "p562");
                        break;
                    }

                    // Ids 61–72 are the rows showBookList seeds for pack 904.
                    case 61: {
                        currentBook = new Book(61, "人教版SL英语一上", "", "人教版SL", "英语", "一年级", "上", "x311");
                        break;
                    }
                    case 62: {
                        currentBook = new Book(62, "人教版SL英语一下", "", "人教版SL", "英语", "一年级", "下", "x312");
                        break;
                    }

                    case 63: {
                        currentBook = new Book(63, "人教版SL英语二上", "", "人教版SL", "英语", "二年级", "上", "x321");
                        break;
                    }
                    case 64: {
                        currentBook = new Book(64, "人教版SL英语二下", "", "人教版SL", "英语", "二年级", "下", "x322");
                        break;
                    }
                    case 65: {
                        currentBook = new Book(65, "人教版SL英语三上", "", "人教版SL", "英语", "三年级", "上", "x331");
                        break;
                    }
                    case 66: {
                        currentBook = new Book(66, "人教版SL英语三下", "", "人教版SL", "英语", "三年级", "下", "x332");
                        break;
                    }
                    case 67: {
                        currentBook = new Book(67, "人教版SL英语四上", "", "人教版SL", "英语", "四年级", "上", "x341");
                        break;
                    }
                    case 68: {
                        currentBook = new Book(68, "人教版SL英语四下", "", "人教版SL", "英语", "四年级", "下", "x342");
                        break;
                    }

                    case 69: {
                        currentBook = new Book(69, "人教版SL英语五上", "", "人教版SL", "英语", "五年级", "上", "x351");
                        break;
                    }
                    case 70: {
                        currentBook = new Book(70, "人教版SL英语五下", "", "人教版SL", "英语", "五年级", "下", "x352");
                        break;
                    }
                    case 71: {
                        currentBook = new Book(71, "人教版SL英语六上", "", "人教版SL", "英语", "六年级", "上", "x361");
                        break;
                    }
                    case 72: {
                        currentBook = new Book(72, "人教版SL英语六下", "", "人教版SL", "英语", "六年级", "下", "x362");
                        break;
                    }

                    // Ids 81–92 are the rows showBookList seeds for pack 905.
                    case 81: {
                        currentBook = new Book(81, "苏教译林英语一上", "", "苏教译林", "英语", "一年级", "上", "s311");
                        break;
                    }
                    case 82: {
                        currentBook = new Book(82, "苏教译林英语一下", "", "苏教译林", "英语", "一年级", "下", "s312");
                        break;
                    }
                    case 83: {
                        currentBook = new Book(83, "苏教译林英语二上", "", "苏教译林", "英语", "二年级", "上", "s321");
                        break;
                    }
                    case 84: {
                        currentBook = new Book(84, "苏教译林英语二下", "", "苏教译林", "英语", "二年级", "下", "s322");
                        break;
                    }
                    case 85: {
                        currentBook = new Book(85, "苏教译林英语三上", "", "苏教译林", "英语", "三年级", "上", "s331");
                        break;
                    }
                    case 86: {
                        currentBook = new Book(86, "苏教译林英语三下", "", "苏教译林", "英语", "三年级", "下", "s332");
                        break;
                    }
                    case 87: {
                        currentBook = new Book(87, "苏教译林英语四上", "", "苏教译林", "英语", "四年级", "上", "s341");
                        break;
                    }
                    case 88: {
                        currentBook = new Book(88, "苏教译林英语四下", "", "苏教译林", "英语", "四年级", "下", "s342");
                        break;
                    }
                    case 89: {
                        currentBook = new Book(89, "苏教译林英语五上", "", "苏教译林", "英语", "五年级", "上", "s351");
                        break;
                    }
                    case 90: {
                        currentBook = new Book(90, "苏教译林英语五下", "", "苏教译林", "英语", "五年级", "下", "s352");
                        break;
                    }
                    case 91: {
                        currentBook = new Book(91, "苏教译林英语六上", "", "苏教译林", "英语", "六年级", "上", "s361");
                        break;
                    }
                    case 92: {
                        currentBook = new Book(92, "苏教译林英语六下", "", "苏教译林", "英语", "六年级", "下", "s362");
                        break;
                    }

                    // Ids 101–112 are the rows showBookList seeds for pack 906.
                    case 101: {
                        currentBook = new Book(101, "外研版英语一上", "", "外研版", "英语", "一年级", "上", "w311");
                        break;
                    }
                    case 102: {
                        currentBook = new Book(102, "外研版英语一下", "", "外研版", "英语", "一年级", "下", "w312");
                        break;
                    }
                    case 103: {
                        currentBook = new Book(103, "外研版英语二上", "", "外研版", "英语", "二年级", "上", "w321");
                        break;
                    }
                    case 104: {
                        currentBook = new Book(104, "外研版英语二下", "", "外研版", "英语", "二年级", "下", "w322");
                        break;
                    }
                    case 105: {
                        currentBook = new Book(105, "外研版英语三上", "", "外研版", "英语", "三年级", "上", "w331");
                        break;
                    }
                    case 106: {
                        currentBook = new Book(106, "外研版英语三下", "", "外研版", "英语", "三年级", "下", "w332");
                        break;
                    }
                    case 107: {
                        currentBook = new Book(107, "外研版英语四上", "", "外研版", "英语", "四年级", "上", "w341");
                        break;
                    }
                    case 108: {
                        currentBook = new Book(108, "外研版英语四下", "", "外研版", "英语", "四年级", "下", "w342");
                        break;
                    }
                    case 109: {
                        currentBook = new Book(109, "外研版英语五上", "", "外研版", "英语", "五年级", "上", "w351");
                        break;
                    }
                    case 110: {
                        currentBook = new Book(110, "外研版英语五下", "", "外研版", "英语", "五年级", "下", "w352");
                        break;
                    }
                    case 111: {
                        currentBook = new Book(111, "外研版英语六上", "", "外研版", "英语", "六年级", "上", "w361");
                        break;
                    }
                    case 112: {
                        currentBook = new Book(112, "外研版英语六下", "", "外研版", "英语", "六年级", "下", "w362");
                        break;
                    }

                    // Ids 121–132 and the math block 133–144 after them are the rows showBookList
                    // seeds for packs 907 and 908.
                    case 121: {
                        currentBook = new Book(121, "北师大版语文一上", "", "北师大版", "语文", "一年级", "上", "b411");
                        break;
                    }
                    case 122: {
                        currentBook = new Book(122, "北师大版语文一下", "", "北师大版", "语文", "一年级", "下", "b412");
                        break;
                    }
                    case 123: {
                        currentBook = new Book(123, "北师大版语文二上", "", "北师大版", "语文", "二年级", "上", "b421");
                        break;
                    }
                    case 124: {
                        currentBook = new Book(124, "北师大版语文二下", "", "北师大版", "语文", "二年级", "下", "b422");
                        break;
                    }
                    case 125: {
                        currentBook = new Book(125, "北师大版语文三上", "", "北师大版", "语文", "三年级", "上", "b431");
                        break;
                    }
                    case 126: {
                        currentBook = new Book(126, "北师大版语文三下", "", "北师大版", "语文", "三年级", "下", "b432");
                        break;
                    }
                    case 127: {
                        currentBook = new Book(127, "北师大版语文四上", "", "北师大版", "语文", "四年级", "上", "b441");
                        break;
                    }
                    case 128: {
                        currentBook = new Book(128, "北师大版语文四下", "", "北师大版", "语文", "四年级", "下", "b442");
                        break;
                    }
                    case 129: {
                        currentBook = new Book(129, "北师大版语文五上", "", "北师大版", "语文", "五年级", "上", "b451");
                        break;
                    }
                    case 130: {
                        currentBook = new Book(130, "北师大版语文五下", "", "北师大版", "语文", "五年级", "下", "b452");
                        break;
                    }
                    case 131: {
                        currentBook = new Book(131, "北师大版语文六上", "", "北师大版", "语文", "六年级", "上", "b461");
                        break;
                    }
                    case 132: {
                        currentBook = new Book(132, "北师大版语文六下", "", "北师大版", "语文", "六年级", "下", "b462");
                        break;
                    }

                    case 133: {
                        currentBook = new Book(133, "北师大版数学一上", "", "北师大版", "数学", "一年级", "上", "b511");
                        break;
                    }
                    case 134: {
                        currentBook = new Book(134, "北师大版数学一下", "", "北师大版", "数学", "一年级", "下", "b512");
                        break;
                    }

                    case 135: {
                        currentBook = new Book(135, "北师大版数学二上", "", "北师大版", "数学", "二年级", "上", "b521");
                        break;
                    }
                    case 136: {
                        currentBook = new Book(136, "北师大版数学二下", "", "北师大版", "数学", "二年级", "下", "b522");
                        break;
                    }
                    case 137: {
                        currentBook = new Book(137, "北师大版数学三上", "", "北师大版", "数学", "三年级", "上", "b531");
                        break;
                    }
                    case 138: {
                        currentBook = new Book(138, "北师大版数学三下", "", "北师大版", "数学", "三年级", "下", "b532");
                        break;
                    }
                    case 139: {
                        currentBook = new Book(139, "北师大版数学四上", "", "北师大版", "数学", "四年级", "上", "b541");
                        break;
                    }
                    case 140: {
                        currentBook = new Book(140, "北师大版数学四下", "", "北师大版", "数学", "四年级", "下", "b542");
                        break;
                    }
                    case 141: {
                        currentBook = new Book(141, "北师大版数学五上", "", "北师大版", "数学", "五年级", "上", "b551");
                        break;
                    }
                    case 142: {
                        currentBook = new Book(142, "北师大版数学五下", "", "北师大版", "数学", "五年级", "下", "b552");
                        break;
                    }
                    case 143: {
                        currentBook = new Book(143, "北师大版数学六上", "", "北师大版", "数学", "六年级", "上", "b561");
                        break;
                    }
                    case 144: {
                        currentBook = new Book(144, "北师大版数学六下", "", "北师大版", "数学", "六年级", "下", "b562");
                        break;
                    }

                    // Ids 1021–1032 repeat the names, grades and terms of 21–32, but their final
                    // codes end in "o". They are stored as separate rows under different ids, and
                    // no showBookList pack seeds them.
                    case 1021: {
                        currentBook = new Book(1021, "人教版语文一上", "", "人教版", "语文", "一年级", "上", "p411o");
                        break;
                    }
                    case 1022: {
                        currentBook = new Book(1022, "人教版语文一下", "", "人教版", "语文", "一年级", "下", "p412o");
                        break;
                    }
                    case 1023: {
                        currentBook = new Book(1023, "人教版语文二上", "", "人教版", "语文", "二年级", "上", "p421o");
                        break;
                    }
                    case 1024: {
                        currentBook = new Book(1024, "人教版语文二下", "", "人教版", "语文", "二年级", "下", "p422o");
                        break;
                    }
                    case 1025: {
                        currentBook = new Book(1025, "人教版语文三上", "", "人教版", "语文", "三年级", "上", "p431o");
                        break;
                    }
                    case 1026: {
                        currentBook = new Book(1026, "人教版语文三下", "", "人教版", "语文", "三年级", "下", "p432o");
                        break;
                    }
                    case 1027: {
                        currentBook = new Book(1027, "人教版语文四上", "", "人教版", "语文", "四年级", "上", "p441o");
                        break;
                    }
                    case 1028: {
                        currentBook = new Book(1028, "人教版语文四下", "", "人教版", "语文", "四年级", "下", "p442o");
                        break;
                    }
                    case 1029: {
                        currentBook = new Book(1029, "人教版语文五上", "", "人教版", "语文", "五年级", "上", "p451o");
                        break;
                    }
                    case 1030: {
                        currentBook = new Book(1030, "人教版语文五下", "", "人教版", "语文", "五年级", "下", "p452o");
                        break;
                    }
                    case 1031: {
                        currentBook = new Book(1031, "人教版语文六上", "", "人教版", "语文", "六年级", "上", "p461o");
                        break;
                    }
                    case 1032: {
                        currentBook = new Book(1032, "人教版语文六下", "", "人教版", "语文", "六年级", "下", "p462o");
                        break;
                    }
                }
                // Reached only when the lookup found no row; it saves whatever the switch left in
                // currentBook.
                MyApplication.getInstance().getDb().save(currentBook);
            }
        } catch (SQLiteFullException e) {
            // SQLiteFullException must be caught before the general Exception clause. In the other
            // order the broader clause would make this one unreachable and the class would not
            // compile. The toast asks the user to free storage.
            e.printStackTrace();
            ToastUtil.showShortToastText(appContext.getApplicationContext(), "磁盘空间已满，请清理一些空间后再试");
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure from the lookup, the drop or the save ends here with a toast
            // suggesting a reinstall.
            ToastUtil.showShortToastText(appContext.getApplicationContext(), "数据解析失败，请卸载后重新安装");
        }
    }

    /**
     * Looks up the nine tab-bar views and routes clicks on the three tab containers to onClick,
     * which maps them to tab indices 0, 1 and 2. Only the release branch of onCreate calls this.
     */
    private void bindTabViews() {
        localLayout = findViewById(R.id.local_layout);
        storeLayout = findViewById(R.id.store_layout);
        settingLayout = findViewById(R.id.setting_layout);

        localImage = (ImageView) findViewById(R.id.local_image);
        storeImage = (ImageView) findViewById(R.id.store_image);
        settingImage = (ImageView) findViewById(R.id.setting_image);

        localText = (TextView) findViewById(R.id.local_text);
        storeText = (TextView) findViewById(R.id.store_text);
        settingText = (TextView) findViewById(R.id.setting_text);

        localLayout.setOnClickListener(MainActivity.this);
        storeLayout.setOnClickListener(MainActivity.this);
        settingLayout.setOnClickListener(MainActivity.this);
    }

    /**
     * Builds the book grid for the debug layout, starting from the shelf books MyApplication
     * loads. For pack ids 901–908, a null list or one shorter than the pack's size is replaced by
     * that pack's built-in books, which are also saved. The size is 8 for 901 and 12 for the
     * others. Any other id keeps the loaded list.
     */
    private void showBookList(int packId) {
        bookGrid = (ContentGridView) findViewById(R.id.content_gridview);

        // Loaded before the try, so the adapter below receives whichever list is left: the loaded
        // shelf or the seeded replacement.
        List<Book> list = MyApplication.getInstance().loadShelfBooks();
        try {
            switch (packId) {
                case 901:
                    // The threshold of 8 matches the eight books this pack adds. A shelf already
                    // holding at least that many is shown as it is, whatever packs its books came
                    // from.
                    if (list == null || list.size() < 8) {
                        list = new ArrayList<Book>();
                        list.add(new Book(5, "人教版PEP英语三上", "", "人教版PEP", "英语", "三年级", "上", "p331"));
                        Book downloadedBook = new Book(6, "人教版PEP英语三下", "", "人教版PEP", "英语", "三年级", "下", "p332");
                        // Only this seeded book gets setDownFlag(2); the other seeded books keep
                        // whatever the Book constructor gives them.
                        downloadedBook.setDownFlag(2);
                        list.add(downloadedBook);
                        list.add(new Book(7, "人教版PEP英语四上", "", "人教版PEP", "英语", "四年级", "上", "p341"));
                        list.add(new Book(8, "人教版PEP英语四下", "", "人教版PEP", "英语", "四年级", "下", "p342"));
                        list.add(new Book(9, "人教版PEP英语五上", "", "人教版PEP", "英语", "五年级", "上", "p351"));
                        list.add(new Book(10, "人教版PEP英语五下", "", "人教版PEP", "英语", "五年级", "下", "p352"));
                        list.add(new Book(11, "人教版PEP英语六上", "", "人教版PEP", "英语", "六年级", "上", "p361"));
                        list.add(new Book(12, "人教版PEP英语六下", "", "人教版PEP", "英语", "六年级", "下", "p362"));
                        // Saved in one call. The grid then shows this fresh list rather than the
                        // shelf list it replaced.
                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;

                case 902:
                    // With a shelf of 5 books, 5 < 12, so the grid shows these 12 built-in books
                    // and saves them. With 12 or more, the loaded shelf stays.
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        list.add(new Book(21, "人教版语文一上", "", "人教版", "语文", "一年级", "上", "p411"));
                        list.add(new Book(22, "人教版语文一下", "", "人教版", "语文", "一年级", "下", "p412"));
                        list.add(new Book(23, "人教版语文二上", "", "人教版", "语文", "二年级", "上", "p421"));
                        list.add(new Book(24, "人教版语文二下", "", "人教版", "语文", "二年级", "下", "p422"));
                        list.add(new Book(25, "人教版语文三上", "", "人教版", "语文", "三年级", "上", "p431"));
                        list.add(new Book(26, "人教版语文三下", "", "人教版", "语文", "三年级", "下", "p432"));
                        list.add(new Book(27, "人教版语文四上", "", "人教版", "语文", "四年级", "上", "p441"));
                        list.add(new Book(28, "人教版语文四下", "", "人教版", "语文", "四年级", "下", "p442"));
                        list.add(new Book(29, "人教版语文五上", "", "人教版", "语文", "五年级", "上", "p451"));
                        list.add(new Book(30, "人教版语文五下", "", "人教版", "语文", "五年级", "下", "p452"));
                        list.add(new Book(31, "人教版语文六上", "", "人教版", "语文", "六年级", "上", "p461"));
                        list.add(new Book(32, "人教版语文六下", "", "人教版", "语文", "六年级", "下", "p462"));
                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;

                case 903:
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        list.add(new Book(41, "人教版数学一上", "", "人教版", "数学", "一年级", "上", "p511"));
                        list.add(new Book(42, "人教版数学一下", "", "人教版", "数学", "一年级", "下", "p512"));
                        list.add(new Book(43, "人教版数学二上", "", "人教版", "数学", "二年级", "上", "p521"));
                        list.add(new Book(44, "人教版数学二下", "", "人教版", "数学", "二年级", "下", "p522"));
                        list.add(new Book(45, "人教版数学三上", "", "人教版", "数学", "三年级", "上", "p531"));
                        list.add(new Book(46, "人教版数学三下", "", "人教版", "数学", "三年级", "下", "p532"));
                        list.add(new Book(47, "人教版数学四上", "", "人教版", "数学", "四年级", "上", "p541"));
                        list.add(new Book(48, "人教版数学四下", "", "人教版", "数学", "四年级", "下", "p542"));
                        list.add(new Book(49, "人教版数学五上", "", "人教版", "数学", "五年级", "上", "p551"));
                        list.add(new Book(50, "人教版数学五下", "", "人教版", "数学", "五年级", "下", "p552"));
                        list.add(new Book(51, "人教版数学六上", "", "人教版", "数学", "六年级", "上", "p561"));
                        list.add(new Book(52, "人教版数学六下", "", "人教版", "数学", "六年级", "下", "p562"));
                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;

                case 904:
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        list.add(new Book(61, "人教版SL英语一上", "", "人教版SL", "英语", "一年级", "上", "x311"));
                        list.add(new Book(62, "人教版SL英语一下", "", "人教版SL", "英语", "一年级", "下", "x312"));

                        list.add(new Book(63, "人教版SL英语二上", "", "人教版SL", "英语", "二年级", "上", "x321"));
                        list.add(new Book(64, "人教版SL英语二下", "", "人教版SL", "英语", "二年级", "下", "x322"));
                        list.add(new Book(65, "人教版SL英语三上", "", "人教版SL", "英语", "三年级", "上", "x331"));
                        list.add(new Book(66, "人教版SL英语三下", "", "人教版SL", "英语", "三年级", "下", "x332"));
                        list.add(new Book(67, "人教版SL英语四上", "", "人教版SL", "英语", "四年级", "上", "x341"));
                        list.add(new Book(68, "人教版SL英语四下", "", "人教版SL", "英语", "四年级", "下", "x342"));

                        list.add(new Book(69, "人教版SL英语五上", "", "人教版SL", "英语", "五年级", "上", "x351"));
                        list.add(new Book(70, "人教版SL英语五下", "", "人教版SL", "英语", "五年级", "下", "x352"));
                        list.add(new Book(71, "人教版SL英语六上", "", "人教版SL", "英语", "六年级", "上", "x361"));
                        list.add(new Book(72, "人教版SL英语六下", "", "人教版SL", "英语", "六年级", "下", "x362"));

                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;

                case 905:
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        list.add(new Book(81, "苏教译林英语一上", "", "苏教译林", "英语", "一年级", "上", "s311"));
                        list.add(new Book(82, "苏教译林英语一下", "", "苏教译林", "英语", "一年级", "下", "s312"));
                        list.add(new Book(83, "苏教译林英语二上", "", "苏教译林", "英语", "二年级", "上", "s321"));
                        list.add(new Book(84, "苏教译林英语二下", "", "苏教译林", "英语", "二年级", "下", "s322"));
                        list.add(new Book(85, "苏教译林英语三上", "", "苏教译林", "英语", "三年级", "上", "s331"));
                        list.add(new Book(86, "苏教译林英语三下", "", "苏教译林", "英语", "三年级", "下", "s332"));
                        list.add(new Book(87, "苏教译林英语四上", "", "苏教译林", "英语", "四年级", "上", "s341"));
                        list.add(new Book(88, "苏教译林英语四下", "", "苏教译林", "英语", "四年级", "下", "s342"));
                        list.add(new Book(89, "苏教译林英语五上", "", "苏教译林", "英语", "五年级", "上", "s351"));
                        list.add(new Book(90, "苏教译林英语五下", "", "苏教译林", "英语", "五年级", "下", "s352"));
                        list.add(new Book(91, "苏教译林英语六上", "", "苏教译林", "英语", "六年级", "上", "s361"));
                        list.add(new Book(92, "苏教译林英语六下", "", "苏教译林", "英语", "六年级", "下", "s362"));

                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;

                case 906:
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        // 外研版
                        list.add(new Book(101, "外研版英语一上", "", "外研版", "英语", "一年级", "上", "w311"));
                        list.add(new Book(102, "外研版英语一下", "", "外研版", "英语", "一年级", "下", "w312"));
                        list.add(new Book(103, "外研版英语二上", "", "外研版", "英语", "二年级", "上", "w321"));
                        list.add(new Book(104, "外研版英语二下", "", "外研版", "英语", "二年级", "下", "w322"));
                        list.add(new Book(105, "外研版英语三上", "", "外研版", "英语", "三年级", "上", "w331"));
                        list.add(new Book(106, "外研版英语三下", "", "外研版", "英语", "三年级", "下", "w332"));
                        list.add(new Book(107, "外研版英语四上", "", "外研版", "英语", "四年级", "上", "w341"));
                        list.add(new Book(108, "外研版英语四下", "", "外研版", "英语", "四年级", "下", "w342"));
                        list.add(new Book(109, "外研版英语五上", "", "外研版", "英语", "五年级", "上", "w351"));
                        list.add(new Book(110, "外研版英语五下", "", "外研版", "英语", "五年级", "下", "w352"));
                        list.add(new Book(111, "外研版英语六上", "", "外研版", "英语", "六年级", "上", "w361"));
                        list.add(new Book(112, "外研版英语六下", "", "外研版", "英语", "六年级", "下", "w362"));

                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;

                case 907:
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        list.add(new Book(121, "北师大版语文一上", "", "北师大版", "语文", "一年级", "上", "b411"));
                        list.add(new Book(122, "北师大版语文一下", "", "北师大版", "语文", "一年级", "下", "b412"));
                        list.add(new Book(123, "北师大版语文二上", "", "北师大版", "语文", "二年级", "上", "b421"));
                        list.add(new Book(124, "北师大版语文二下", "", "北师大版", "语文", "二年级", "下", "b422"));
                        list.add(new Book(125, "北师大版语文三上", "", "北师大版", "语文", "三年级", "上", "b431"));
                        list.add(new Book(126, "北师大版语文三下", "", "北师大版", "语文", "三年级", "下", "b432"));
                        list.add(new Book(127, "北师大版语文四上", "", "北师大版", "语文", "四年级", "上", "b441"));
                        list.add(new Book(128, "北师大版语文四下", "", "北师大版", "语文", "四年级", "下", "b442"));
                        list.add(new Book(129, "北师大版语文五上", "", "北师大版", "语文", "五年级", "上", "b451"));
                        list.add(new Book(130, "北师大版语文五下", "", "北师大版", "语文", "五年级", "下", "b452"));
                        list.add(new Book(131, "北师大版语文六上", "", "北师大版", "语文", "六年级", "上", "b461"));
                        list.add(new Book(132, "北师大版语文六下", "", "北师大版", "语文", "六年级", "下", "b462"));

                        MyApplication.getInstance().getDb().save(list);
                    }
                    break;
                case 908:
                    if (list == null || list.size() < 12) {
                        list = new ArrayList<Book>();
                        list.add(new Book(133, "北师大版数学一上", "", "北师大版", "数学", "一年级", "上", "b511"));
                        list.add(new Book(134, "北师大版数学一下", "", "北师大版", "数学", "一年级", "下", "b512"));
                        list.add(new Book(135, "北师大版数学二上", "", "北师大版", "数学", "二年级", "上", "b521"));
                        list.add(new Book(136, "北师大版数学二下", "", "北师大版", "数学", "二年级", "下", "b522"));
                        list.add(new Book(137, "北师大版数学三上", "", "北师大版", "数学", "三年级", "上", "b531"));
                        list.add(new Book(138, "北师大版数学三下", "", "北师大版", "数学", "三年级", "下", "b532"));
                        list.add(new Book(139, "北师大版数学四上", "", "北师大版", "数学", "四年级", "上", "b541"));
                        list.add(new Book(140, "北师大版数学四下", "", "北师大版", "数学", "四年级", "下", "b542"));
                        list.add(new Book(141, "北师大版数学五上", "", "北师大版", "数学", "五年级", "上", "b551"));
                        list.add(new Book(142, "北师大版数学五下", "", "北师大版", "数学", "五年级", "下", "b552"));
                        list.add(new Book(143, "北师大版数学六上", "", "北师大版", "数学", "六年级", "上", "b561"));
                        list.add(new Book(144, "北师大版数学六下", "", "北师大版", "数学", "六年级", "下", "b562"));

                        MyApplication.getInstance().getDb().save(list);
                    }
                    // Only pack 908 changes the grid's vertical spacing, to 80 scaled through
                    // AutoUtils' percent height. This runs whether or not the list was reseeded.
                    bookGrid.setVerticalSpacing(AutoUtils.getPercentHeightSize(80));
                    break;
                default:
                    break;
            }
        } catch (DbException e) {
            // The error is only logged. The list still holds the built-in books, so the grid shows
            // them even though they were not stored.
            LogUtil.error("DBSaveAll", e);
        }

        // Tapping a book opens it through openBookPage, the same path the enter button uses.
        bookAdapter = new BookGridAdapter(this, list, new BookGridAdapter.OnBookSelectedListener() {
            @Override
            public void onBookClick(Book book) {
                openBookPage(book);
            }
        });

        bookGrid.setAdapter(bookAdapter);
    }

    /**
     * Request code 1 ties the result to onActivityResult's first case. That case reads the same
     * "BookID" extra back to update currentBook.
     */
    public void openBookPage(Book book) {
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("BookID", book.getId());
        startActivityForResult(intent, 1);
    }

    /**
     * Does nothing when the local tab has never been added or the layout is not the release one.
     * Called when tab 0 is selected and when a payment screen returns result code 100.
     */
    public void refreshLocalTab() {
        if (localFragment != null) {
            localFragment.updateRibbons();
        }
    }

    /**
     * Same null rule as refreshLocalTab, but it asks the fragment for refreshGrid rather than
     * updateRibbons.
     */
    public void reloadLocalTab() {
        if (localFragment != null) {
            localFragment.refreshGrid();
        }
    }

    /**
     * Draws the badge on whichever anchors the current layout has: the setting tab icon in the
     * release layout, and option_btn where the layout includes it. Both calls share badgeView and
     * pass 53 and false unchanged. Called at startup, on every EventListener event and when the
     * settings screen returns.
     */
    public void updateBadge() {
        if (settingImage != null) {
            HuanXinHelper.getInstance().updateBadge(this, badgeView, settingImage, 53, false);
        }

        if (findViewById(R.id.option_btn) != null) {
            HuanXinHelper.getInstance().updateBadge(this, badgeView, findViewById(R.id.option_btn), 53, false);
        }
    }

    /**
     * onResume and onPause only forward to super; no work tied to visibility happens in this
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what the share library holds for this activity, before any layout check, so it
        // runs even when onCreate finished early.
        UMShareAPI.get(this).release();

        // main_layout is missing when onCreate finished before setting a layout.
        if (AppConfig.isDebugBuild() && findViewById(R.id.main_layout) != null) {
            // The cast relies on onCreate having set a BitmapDrawable as this background. The
            // view's background is cleared and the drawable's callback removed first, so nothing
            // can draw the bitmap after recycle(); drawing a recycled bitmap throws.
            BitmapDrawable bg = (BitmapDrawable) findViewById(R.id.main_layout).getBackground();
            findViewById(R.id.main_layout).setBackgroundResource(0);
            bg.setCallback(null);
            bg.getBitmap().recycle();

            LogUtil.info("bmob", "getBitmap recycle");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded to the share library first, whatever the request code, so its
        // share callbacks complete before the cases below.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is the book page from openBookPage, 2 PayActivity, 3
        // PayConfirmActivity, and 5 SettingActivity. Other codes are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // data must be non-null on RESULT_OK here. Missing extras or a failed lookup
                    // end in the catch below, and currentBook keeps its old value.
                    Bundle extras = data.getExtras();
                    try {
                        Book book = MyApplication.getInstance().getDb().findById(Book.class, extras.getInt("BookID"));
                        if (book != null) {
                            currentBook = book;
                            if (AppConfig.isDebugBuild()) {
                                // Only the debug layout has a bookAdapter, so the shelf is
                                // reloaded only under that flag.
                                bookAdapter.setBooks(MyApplication.getInstance().loadShelfBooks());
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                break;
            case 2:
            case 3:
                // Only result code 100 from either payment screen refreshes the local tab; any
                // other result leaves it as it is.
                if (resultCode == 100) {
                    refreshLocalTab();
                }
                break;
            case 5:
                // The settings screen was started by this activity, not by the fragment, so its
                // result is forwarded by hand. The badge is refreshed whatever the result code.
                if (settingFragment != null) {
                    settingFragment.onActivityResult(requestCode, resultCode, data);
                }
                updateBadge();
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the layout is set. The warning appears when DeviceInfo reports under 50 MB free:
     * 40 MB shows the toast, 50 MB does not. Config fetch, phone-binding prompt and update check
     * follow in that order.
     */
    private void runStartupChecks() {
        if (DeviceInfo.getSdCardAvailableMb() < 50L) {
            ToastUtil.showShortToastText(appContext.getApplicationContext(), "SD卡空间不足，可能影响软件使用喔");
        }

        fetchConfigAndLogin();
        checkAppUpdate();

        onStartupDone();
    }

    private void checkAppUpdate() {
        // ConfigC.isUseMyUpdate chooses between the in-app AutoUpdater and the external update
        // helper library.
        if (ConfigC.isUseMyUpdate(getApplicationContext())) {
            AutoUpdater.getInstance().checkUpdate(this);
        } else {
            // The external helper is set up with an accent colour and debug mode off before
            // auto-update is started for this package name.
            com.qihoo.appstore.common.updatesdk.lib.UpdateHelper.getInstance().init(getApplicationContext(), Color.parseColor("#0A93DB"));
            // The interval passed on the next call is 21600000 ms, which is 6 × 3600 × 1000.
            com.qihoo.appstore.common.updatesdk.lib.UpdateHelper.getInstance().setDebugMode(false);
            // 6 小时
            com.qihoo.appstore.common.updatesdk.lib.UpdateHelper.getInstance().autoUpdate(getApplicationContext().getPackageName(), false, 21600000L);
        }
    }

    /**
     * Starts a config fetch, then decides whether to prompt for phone binding. The prompt opens
     * only when a user is logged in, that user's phone number is empty or unverified, and
     * ConfigC.isBindPhoneTip is true. With no logged-in user, nothing is shown.
     */
    private void fetchConfigAndLogin() {
        MyApplication.getInstance().fetchConfig(true);

        // 已经登录或注册过手机绑定，不再提示
        UserC bmobUser = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        if (bmobUser != null) {
            // The null test comes before the negation, so a missing Boolean counts as unverified
            // instead of throwing on unboxing.
            if (StringUtils.isEmpty(bmobUser.getMobilePhoneNumber()) ||
                    bmobUser.getMobilePhoneNumberVerified() == null ||
                    !bmobUser.getMobilePhoneNumberVerified()) {
                // 本地配置是否提示绑定手机
                if (ConfigC.isBindPhoneTip(getApplicationContext())) {
                    Intent intent = new Intent(this, BindPhoneActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Only asks FileUtil.ensureDir for a directory; nothing is displayed.
     */
    public void showPromotion() {
        FileUtil.ensureDir(this, "");
    }

    @Override
    public void onClick(View v) {
        LogUtil.info(logTag, "onClick");
        // Tab containers select tabs 0–2, and the remaining ids are buttons from the other
        // layouts. Unknown ids fall to default and are ignored.
        switch (v.getId()) {
            case R.id.local_layout:
                selectTab(0);
                break;
            case R.id.store_layout:
                selectTab(1);
                break;
            case R.id.setting_layout:
                selectTab(2);
                break;
            case R.id.share_btn:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The download line is appended only when ConfigC has a non-empty more-book URL.
                // Otherwise the text ends after the description and a newline.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "好爸妈点读，小学语数外双语有声点读教材，还有单词对话测试喔\n " + (StringUtils.isEmpty(ConfigC.getMoreBookUrl(getApplicationContext())) ? "" : "下载地址:" + ConfigC.getMoreBookUrl(getApplicationContext())));
                // The chooser, titled with the activity title, lets the user pick the app that
                // sends the text.
                startActivity(Intent.createChooser(shareIntent, getTitle()));
                break;
            case R.id.rate_btn:
                // Opens the market listing for this app's own package name.
                MarketUtils.openMarket(this, this.getPackageName(), "");
                break;
            case R.id.more_btn:
                Intent intent = new Intent(this, MoreBookActivity.class);
                startActivity(intent);
                break;
            case R.id.option_btn:
                Intent intentSet = new Intent(this, SettingActivity.class);
                // Request code 5 routes the settings result to onActivityResult, which forwards it
                // to settingFragment and refreshes the badge.
                startActivityForResult(intentSet, 5);
                break;
            case R.id.unlock_btn:
                // These are parallel lists: each label and its icon share an index, so they must
                // be added in pairs and in the same order.
                List<String> contents = new ArrayList<>();
                List<Integer> drawables = new ArrayList<>();
                contents.add(getString(R.string.buy));
                drawables.add(R.drawable.menu_unlock);
                contents.add(getString(R.string.recover));
                drawables.add(R.drawable.refresh);
                // Width is the px185 dimension passed through dip2px. Height is the item count
                // times px40, plus px13, passed through dip2px; with 2 items that is 2 × px40 +
                // px13. Each dimension is cast to int before the multiply, so fractions are
                // dropped first.
                PointerPopupWindow popupWindow = new PointerPopupWindow(appContext, PointerPopupWindow.ContentViewMode.LIST,
                        AppInfoUtils.dip2px(appContext, (int) appContext.getResources().getDimension(R.dimen.px185)),
                        AppInfoUtils.dip2px(appContext, (int) appContext.getResources().getDimension(R.dimen.px40) * contents.size() + (int) appContext.getResources().getDimension(R.dimen.px13)),
                        PointerPopupWindow.ShowMode.SHOW_TOP
                );

                popupWindow.setItems(contents.toArray(new String[contents.size()]), drawables.toArray(new Integer[drawables.size()]));
                popupWindow.setAlignMode(PointerPopupWindow.AlignMode.AUTO_OFFSET);
                popupWindow.setMargin(AppInfoUtils.dip2px(appContext, 10.0f));
                popupWindow.setOnItemClickListener(new PointerPopupWindow.OnItemClickListener() {
                    @Override
                    public void onItemClick(PointerPopupWindow.Item item, int position) {
                        // Items are matched by label text against the same string resources used
                        // to build the list, not by position.
                        if (StringUtils.isEqual(item.text.toString(), getString(R.string.buy))) {
                            PayManager payManager = new PayManager(MainActivity.this);
                            // A false verifyPurchase ends the tap with no payment screen opened.
                            if (!payManager.verifyPurchase(currentBook)) {
                                return;
                            } else {
                                // Playback is stopped before a payment screen takes over.
                                if (MyApplication.getInstance().isPlaying()) {
                                    MyApplication.getInstance().stopPlaying();
                                }

                                // isSingleBookLayout is true only when neither the
                                // release nor the debug flag is set, which is the single-book
                                // layout. That layout goes to PayConfirmActivity with a list of
                                // ids; the others go to PayActivity with one id, or 0 when there
                                // is no current book.
                                boolean isSingleBookLayout = !AppConfig.isReleaseBuild() && !AppConfig.isDebugBuild();
                                if (isSingleBookLayout) {
                                    Intent intent = new Intent(MainActivity.this, PayConfirmActivity.class);
                                    List<Integer> payBooks = new ArrayList<Integer>();
                                    payBooks.add(currentBook.getId());
                                    // The cast holds because payBooks was created as an ArrayList
                                    // just above; putIntegerArrayListExtra needs that type.
                                    intent.putIntegerArrayListExtra("bookIds", (ArrayList<Integer>) payBooks);
                                    startActivityForResult(intent, 3);
                                } else {
                                    Intent intent = new Intent(MainActivity.this, PayActivity.class);
                                    // 0 is sent when no current book is loaded.
                                    intent.putExtra("bookId", (currentBook != null ? currentBook.getId() : 0));
                                    startActivityForResult(intent, 2);
                                }
                            }
                        } else if (StringUtils.isEqual(item.text.toString(), getString(R.string.recover))) {
                            // Recover opens LoginActivity without waiting for a result.
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                // The popup is anchored to the pressed unlock button.
                popupWindow.showAsPointer(v);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the visible tab in one transaction. It resets every icon, hides every added
     * fragment, highlights the chosen tab, then adds that tab's fragment under its tag on first
     * use or shows it again. An index outside 0–2 leaves all tabs hidden and unhighlighted but
     * still stores the index.
     */
    private void selectTab(int index) {
        resetTabIcons();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                localImage.setImageResource(R.drawable.maintab_local_icon_hover);
                localText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.navi_text_hot));
                if (localFragment == null) {
                    localFragment = LocalFragment.newInstance(true);
                    // The tag "local" must match the lookup in onCreate so that a recreated
                    // activity reuses this fragment.
                    transaction.add(R.id.content, localFragment, "local");
                    LogUtil.info("Tab", "localFragment == null");
                } else {
                    transaction.show(localFragment);
                    LogUtil.info("Tab", "transaction.show(localFragment)");
                }
                // localFragment is non-null at this point, so the ribbon update is requested on
                // both the add and show paths.
                refreshLocalTab();
                break;
            case 1:
                storeImage.setImageResource(R.drawable.maintab_store_icon_hover);
                storeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.navi_text_hot));
                if (storeFragment == null) {
                    storeFragment = StoreFragment.newInstance(false);
                    // The tag "store" must match onCreate's lookup, as for the local tab.
                    transaction.add(R.id.content, storeFragment, "store");
                    LogUtil.info("Tab", "storeFragment == null");
                } else {
                    transaction.show(storeFragment);
                    LogUtil.info("Tab", "transaction.show(storeFragment)");
                }

                break;
            case 2:
                settingImage.setImageResource(R.drawable.maintab_setting_icon_hover);
                settingText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.navi_text_hot));
                if (settingFragment == null) {
                    settingFragment = new SettingFragment();
                    // The tag "setting" must match onCreate's lookup, as for the other tabs.
                    transaction.add(R.id.content, settingFragment, "setting");
                    LogUtil.info("Tab", "settingFragment == null");
                } else {
                    transaction.show(settingFragment);
                    LogUtil.info("Tab", "transaction.show(settingFragment)");
                }
                // Runs on every selection of this tab, on both the add and show paths.
                settingFragment.refresh();
                break;
            default:
                break;
        }
        // commit() schedules the transaction for the main thread, so a fragment added just now has
        // no views yet when this method returns.
        transaction.commit();
        // Stored after the commit so onSaveInstanceState restores the tab last chosen.
        currentTab = index;
    }

    /**
     * Public entry for jumping to the store tab with its categories expanded or collapsed. It
     * relies on the release layout, where fragmentManager and the tab views exist.
     */
    public void showStoreTab(boolean expand) {
        selectTab(1);
        // A store tab added just now gets its views when the transaction runs.
        fragmentManager.executePendingTransactions();
        // expand is passed to the fragment unchanged; storeFragment is non-null because
        // selectTab(1) just created or showed it.
        storeFragment.setCategoryExpanded(expand);
    }

    /**
     * Puts all three tabs in their unselected look, so selectTab only has to highlight one.
     */
    private void resetTabIcons() {
        localImage.setImageResource(R.drawable.maintab_local_icon);
        localText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.navi_text));
        storeImage.setImageResource(R.drawable.maintab_store_icon);
        storeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.navi_text));
        settingImage.setImageResource(R.drawable.maintab_setting_icon);
        settingText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.navi_text));
    }

    /**
     * A null fragment was never added, so there is nothing to hide. Each non-null fragment is
     * hidden, and selectTab shows the chosen one again within the same transaction.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (localFragment != null) {
            transaction.hide(localFragment);
        }
        if (storeFragment != null) {
            transaction.hide(storeFragment);
        }
        if (settingFragment != null) {
            transaction.hide(settingFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "neo" must match the getInt in onCreate, where a bundle without it yields 0, the
        // local tab. Outside the release layout, currentTab stays 0 and is saved anyway.
        outState.putInt("neo", currentTab);
        Log.i("neo", "onSaveInstanceState");
    }

    private void onStartupDone() {
    }

}
