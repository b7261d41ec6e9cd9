/*
 * Shows the words or sentences of one book from an xUtils database, grouped into units through a
 * drop-down menu whose first two rows are an "all" view and an "errors" view, and drives dictation
 * playback through a bound WordPlayService. The activity keeps the playback state (the play list,
 * the playing flag and the selected row in the adapter), and the service reports back through
 * selectWord and showPlayProgress once attach has run. Audio-focus changes and phone-call states
 * pause playback and can resume it later. A settings popup stores the interval, repeat count,
 * order and read mode in preferences, and the next playWord call reads them. onCreate must bind
 * the service and open the database before initViews loads units, tabs and the list, because those
 * steps read the book kind and the unit table.
 */
package com.pelvivia.xy.main.word;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.PhoneReceiver;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.pay.permission.PermissionCallback;
import com.pelvivia.xy.main.pay.permission.PermissionRequest;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.activity.BaseActivity;
import com.pelvivia.xy.main.bean.Sentence;
import com.pelvivia.xy.main.bean.EnglishWord;
import com.pelvivia.xy.main.bean.BaseItem;
import com.pelvivia.xy.main.dropdownmenu.DropDownMenu;
import com.pelvivia.xy.main.dropdownmenu.OnMenuSelectedListener;
import com.pelvivia.xy.main.util.BadgeView;
import com.pelvivia.xy.main.util.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;
import org.xutils.x;

// 单词、句子
public class WordActivity extends BaseActivity {

    private static final String TAG = "WordActivity";

    private TextView titleText;
    private Button errorButton;
    private RelativeLayout settingsRow;
    private PopupWindow settingsPopup;

    /**
     * Menu labels for the unit drop-down: index 0 is "all", index 1 is "errors", and index i + 2
     * labels unitRecords[i], so a menu row number equals selectedUnit.
     */
    private List<String> unitNames = new ArrayList<>();
    private List<String> tempTitles = new ArrayList<>();

    /**
     * Book id after reduction modulo 1000; every database query filters on it.
     */
    private int bookId;
    private String bookPath;
    /**
     * One row per distinct unitId with its item count, in ascending unitId order; rebuilt by
     * loadUnits each time the book kind changes.
     */
    private List<DbModel> unitRecords = null;

    /**
     * Menu row in use: 0 loads every item, 1 loads items flagged as errors, and any value n >= 2
     * loads the unit in unitRecords[n - 2].
     */
    private int selectedUnit = 0;

    /**
     * Stored as the number of repeats minus one, so playWord passes repeatCount + 1 plays to the
     * service; 0 means each item is played once.
     */
    private int repeatCount = 0;
    private int orderMode = 0; //0-顺序 1-随机
    private int readMode = 0; //0-中英文 1-英文 2-中文
    private String[] readModeNames = new String[]{"中/英文", "英文", "中文"};

    /**
     * 0 shows words and 1 shows sentences; it picks the table for every count, unit and list
     * query, and it picks the test activity.
     */
    private int bookKind = 0;
    /**
     * Set when the book's first word has no Chinese audio data (null, or fewer than 10 elements);
     * it forces read mode 1 and hides the read-mode options.
     */
    private boolean hasNoAudio = false;

    private SwipeMenuListView wordListView;
    private WordListAdapter wordAdapter;

    /**
     * A copy of the adapter's list taken when dictation starts, possibly shuffled, so its order
     * can differ from the rows on screen; null when dictation is closed.
     */
    private List<BaseItem> playList; // 循环播放的列表

    private DropDownMenu dropDownMenu;//下拉菜单
    private DbManager dbManager;
    public AudioManager audioManager;
    private PermissionRequest permissionRequester;
    private MaterialDialog dialog;
    private BadgeView errorBadge;

    // 背景播放
    private WordPlayService playService;
    /**
     * True only between onServiceConnected and unbind or disconnect; it keeps unbindService from
     * running when no binding exists.
     */
    private boolean serviceBound = false;
    /**
     * True only while repeated playback started by playWord is running; tapping a single row plays
     * through the service without setting it.
     */
    public boolean playing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarDrawable(R.drawable.bg_statusbar);
        // Registers the call-state receiver, either at once or after the runtime permission is
        // granted.
        requestPhonePermission();
        initAudioManager();
        setContentView(R.layout.activity_word);

        // The binding completes asynchronously, so playService stays null until onServiceConnected
        // runs; code below that touches playService is reached only through user events.
        bindPlayService();
        initViews();
    }

    /**
     * 初始化音频管理器AudioManager
     */
    private void initAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 音频焦点改变监听
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // GAIN resumes only if an earlier interruption paused active playback, and both LOSS
            // cases pause it; ducking is only logged, so playback goes on at full volume.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_GAIN");
                    resumeAfterInterrupt();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_LOSS");
                    interruptPlayback();
                    // After a permanent loss, focus is given up, so no GAIN callback comes through
                    // this listener until focus is requested again.
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    interruptPlayback();
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };

    /**
     * Set when an interruption stopped active playback, so a later focus gain or call end resumes
     * it, and cleared after that resume.
     */
    private boolean resumeOnFocus = false;

    /**
     * 打断
     */
    private void interruptPlayback() {
        // Active dictation is paused and marked for resuming; otherwise any single-item audio from
        // the service is just stopped and nothing is resumed later.
        if (playing) {
            pausePlayback();
            resumeOnFocus = true;
        } else {
            if (playService != null)
                playService.stopAudio();
        }
    }

    /**
     * 打断结束后恢复播放
     */
    private void resumeAfterInterrupt() {
        // Resumes from the row highlighted in the adapter with step 0, so the item that was cut
        // off is played again from its start.
        if (resumeOnFocus) {
            playWord(wordAdapter.getSelectedWord(), false, 0);
            resumeOnFocus = false;
        }
    }


    /**
     * On API 23 and above without READ_PHONE_STATE, the permission is requested with code 2 and
     * the receiver is registered only from onGranted; below API 23, or when already granted, it is
     * registered at once.
     */
    private void requestPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequester = PermissionRequest.with(WordActivity.this)
                    .setRequestCode(2)
                    .setPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                    .setCallback(new PermissionCallback() {
                        @Override public void onGranted() {
                            registerCallReceiver();
                        }

                        @Override public void onDenied() {
                            ToastUtil.showLongToastText(getApplicationContext(), "您已拒绝了访问电话状态权限，来电话时智能停止课文播放功能被关闭");
                        }

                        @Override public void onShowRationale(String[] deniedPermissions) {
                            new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(WordActivity.this)
                                    .setTitle("提示")
                                    .setMessage("为了开启来电话时智能停止课文播放功能，请允许访问来电状态权限")
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After the user accepts the explanation, the
                                            // rationale check is skipped so the system permission
                                            // dialog is shown directly.
                                            permissionRequester.setIgnoreRationale(true);
                                            permissionRequester.request();
                                        }
                                    })
                                    .create().show();
                        }
                    })
                    .request();
        } else {
            registerCallReceiver();
        }
    }

    // 电话状态接收
    PhoneReceiver.CallStateListener callStateListener = new PhoneReceiver.CallStateListener() {
        @Override
        public void onCallIdle() {
            resumeAfterInterrupt();
        }

        @Override
        public void onCallRinging() {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A ringing call interrupts playback only when the ringer volume is above zero; a
            // silent ring leaves playback running until the call is answered.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                interruptPlayback();
            }
        }

        @Override
        public void onCallOffhook() {
            interruptPlayback();
        }
    };

    // 注册电话状态接收
    private void registerCallReceiver() {
        // The receiver is registered on the application context, so onDestroy must unregister it
        // on that same context.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        callReceiver.setCallStateListener(callStateListener);
        getApplicationContext().registerReceiver(callReceiver, filter);
    }

    private PhoneReceiver callReceiver = new PhoneReceiver();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 2 go to the permission helper, which then calls onGranted
        // or onDenied.
        if (requestCode == 2) {
            if (permissionRequester != null)
                permissionRequester.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    @Override public void onResume() {
        LogUtil.debug("PageActivity0", "onResume");
        super.onResume();
    }

    @Override public void onPause() {
        LogUtil.debug("PageActivity0", "onPause");
        super.onPause();
    }

    @Override protected void onStop() {
        LogUtil.debug("PageActivity0", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.debug("PageActivity0", "onDestroy");
        super.onDestroy();
        // Unbinding after super.onDestroy still runs on the same activity context that bound the
        // service.
        unbindPlayService();

        // When the permission was denied the receiver was never registered, and unregisterReceiver
        // then throws IllegalArgumentException, which is caught here.
        try {
            if (callReceiver != null)
                getApplicationContext().unregisterReceiver(callReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private void initViews() {
        // "iKind" sets the starting book kind; setupTabBar can still override it when the book
        // holds only one kind.
        bookKind = getIntent().getIntExtra("iKind", 0);
        bookId = getIntent().getIntExtra("bookId", 5);
        // Only the last three digits are kept, for example 1005 becomes 5; the default when the
        // extra is missing is 5.
        bookId %= 1000;
        bookPath = getIntent().getStringExtra("bookLocalPathFlag");
        try {
            // The database config depends on both the local path and the reduced book id; if
            // opening fails, dbManager stays null.
            dbManager = x.getDb(MyApplication.getInstance().getDaoConfig(bookPath, bookId));
        } catch (DbException e) {
            e.printStackTrace();
        }

        // 创建和设置侧滑菜单
        wordListView = (SwipeMenuListView) findViewById(R.id.listview_menu_list);
        // With ALWAYS_SCROLL, a ListView scrolls to its bottom on each data-set change
        // notification.
        wordListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Each row gets a single swipe button, so index 0 in the click handler below always refers
        // to it.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // 新建一个侧滑按钮
                SwipeMenuItem transfer = new SwipeMenuItem(getApplicationContext());
                transfer.setBackground(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark)));
                transfer.setWidth(AppInfoUtils.dip2px(getApplicationContext(), 100.0F));
                transfer.setTitle("转到课文");
                transfer.setTitleSize(18);
                transfer.setTitleColor(Color.WHITE);
                // 添加按钮
                menu.addMenuItem(transfer);
            }
        };
        wordListView.setMenuCreator(creator);

        // 设置菜单点击事件监听器
        wordListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Rows with a page number above zero return that page and the current kind to the
                // caller and finish; rows with no page only show a toast.
                switch (index) {
                    case 0:
                        // 转到课文
                        // 如果页码不大于0则不跳转
                        if (wordAdapter.getDisplayList().get(position).getPageNum() > 0) {
                            Intent intent = new Intent(WordActivity.this, PageActivity.class);
                            // 传递当前页
                            intent.putExtra("curPage", wordAdapter.getDisplayList().get(position).getPageNum());
                            intent.putExtra("iKind", bookKind);
                            // The caller receives RESULT_OK with "curPage" and "iKind" in the
                            // intent.
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            ToastUtil.showShortToastText(getApplicationContext(), "课文中未出现");
                        }
                        break;
                }
                // false : 使SwipeMenuView关闭菜单 true:不关闭
                return false;
            }
        });
        wordAdapter = new WordListAdapter(this);
        wordListView.setAdapter(wordAdapter);

        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A row tap stops dictation, highlights the row and asks the service to play from
                // that position in the shown list; the playing flag stays false.
                pausePlayback();

                List<BaseItem> wordList = wordAdapter.getDisplayList();
                if (wordList != null && wordList.size() > 0) {
                    BaseItem word = wordList.get(position);
                    selectWord(word);
                    playService.playFrom(wordList, position);
                } else
                    ToastUtil.showShortToastText(getApplicationContext(), "无可听写内容！");
            }
        });

        errorButton = (Button) findViewById(R.id.iv_error);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorWords();
            }
        });
        // The badge is attached to the error button and shows how many items of the current kind
        // carry errorFlag = 1.
        errorBadge = new BadgeView(this);
        errorBadge.setTargetView(errorButton);
        errorBadge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        refreshErrorBadge();

        // "UnitCurIndex" is a zero-based unit index, so adding 1 maps it onto menu rows; a missing
        // extra (-1) gives 0, the "all" row, and 2 would give 3, which is unitRecords[1].
        selectedUnit = getIntent().getIntExtra("UnitCurIndex", -1) + 1;
        try {
            EnglishWord word = dbManager.selector(EnglishWord.class).findFirst();
            // Only the first word row is checked, and audioCh is an array whose length is compared
            // against 10.
            if (word == null || word.getAudioCh() == null || word.getAudioCh().length < 10) {
                hasNoAudio = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // This runs before setupTabBar, so the units are first loaded for the kind passed in the
        // intent.
        loadUnits();

        try {
            // Rows 0 and 1 are the default views; only a real unit row is selected again here, and
            // any error from the menu is logged and ignored.
            if (selectedUnit > 1) {
                dropDownMenu.selectItem(0, selectedUnit);
            }
        } catch (Exception e) {
            LogUtil.debug("mMenu.selectItem error");
        }

        // This can change bookKind and reload the units, so it must run before the word list is
        // loaded.
        setupTabBar();

        loadWordList();
        setupSettingsRow();

        ImageView leftIv = (ImageView) findViewById(R.id.iv_left);
        leftIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.play_pause_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resume starts over from the highlighted row, not from the middle of the item.
                if (playing) {
                    pausePlayback();
                } else {
                    playWord(wordAdapter.getSelectedWord(), false, 0);
                }
            }
        });

        findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
                // Step -1 from the first item goes out of range, and playWord restarts at index 0
                // instead of jumping to the last item.
                playWord(wordAdapter.getSelectedWord(), false, -1);
            }
        });

        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
                // Step +1 from the last item wraps to index 0.
                playWord(wordAdapter.getSelectedWord(), false, 1);
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel slides down by its own height over 500 ms and keeps that position; the
                // outer container is hidden only once the animation ends.
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                findViewById(R.id.play_ll).startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}

                    @Override public void onAnimationEnd(Animation animation) {findViewById(R.id.word_play_ll).setVisibility(View.GONE);}

                    @Override public void onAnimationRepeat(Animation animation) {}
                });
                // Clearing playList ends dictation, so later playWord calls show the "choose
                // content" toast until the play button is pressed again.
                playList = null;
                wordAdapter.setSelectedIndex(-1);
                pausePlayback();
            }
        });

        findViewById(R.id.play_ll).setOnClickListener(new View.OnClickListener() {
            // The empty listener consumes taps on the player panel so they do not reach the views
            // behind it.
            @Override public void onClick(View view) {}
        });
        findViewById(R.id.play_transparent_iv).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // While dictation is open, a tap on the overlay makes the close button grow from
                // zero to 1.4 times its size around its centre, as a hint to close first.
                ScaleAnimation animation = new ScaleAnimation(0.0f, 1.4f, 0.0f, 1.4f
                        , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(500);
                animation.setRepeatCount(0);
                findViewById(R.id.close_btn).startAnimation(animation);
                ToastUtil.showShortToastText(getApplicationContext(), "请先退出听写模式");
            }
        });

        findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDisplayList returns a fresh copy, so shuffling playList changes only the
                // dictation order and never the order of rows on screen.
                playList = wordAdapter.getDisplayList();
                if (playList == null || playList.size() <= 0) {
                    ToastUtil.showShortToastText(getApplicationContext(), "请先勾选听写内容！");
                    return;
                }
                if (orderMode > 0) {
                    // orderMode is read only here, so a change in the settings takes effect the
                    // next time dictation starts.
                    Collections.shuffle(playList);
                }
                findViewById(R.id.word_play_ll).setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(500);
                findViewById(R.id.play_ll).startAnimation(animation);
                // A null word makes playWord start from the first entry of the possibly shuffled
                // play list.
                playWord(null, false, 0);
            }
        });

        findViewById(R.id.test_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();

                Intent intent;
                // Kind 0 opens the word test, any other kind opens the sentence test.
                if (bookKind == 0) // 单词
                    intent = new Intent(WordActivity.this, WordTestActivity.class);
                else
                    intent = new Intent(WordActivity.this, SentenceTestActivity.class);
                // For the "all" and "errors" rows (0 and 1), selectedUnit - 2 is negative and is
                // clamped to 0, so the first unit's id is sent.
                intent.putExtra("unitId", unitRecords.get(selectedUnit - 2 < 0 ? 0 : selectedUnit - 2).getInt("unitId", 0));
                intent.putExtra("unitIndex", selectedUnit);
                // Removes every parenthesised part, so a label like "Unit3(25)" is sent as
                // "Unit3".
                intent.putExtra("unitTittle", unitNames.get(selectedUnit).replaceAll("\\(.*?\\)", ""));
                intent.putExtra("bookId", bookId);
                intent.putExtra("bookLocalPathFlag", bookPath);
                // The result for request 1 arrives in onActivityResult, which refreshes the error
                // badge.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, whatever the request code, refreshes the badge, because a test can change
        // error flags.
        if (resultCode == RESULT_OK) {
            refreshErrorBadge();
        }
    }

    // 听错题
    private void retryErrorWords() {
        try {
            // Counts the flagged items of the current kind; when the count is below 1 there is
            // nothing to replay, so the menu is left as it is.
            List<DbModel> count = dbManager.selector((Class<? extends BaseItem>) (bookKind == 0 ? EnglishWord.class : Sentence.class)).select("count(*) as count")
                    .where("errorFlag", "=", 1).findAll();
            if (count != null && count.get(0).getInt("count", 0) < 1) {
                ToastUtil.showShortToastText(getApplicationContext(), "你太棒了，当前没有错题~");
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Selects the "errors" menu row and sets selectedUnit to match, so loadWordList queries
        // only flagged items; after a DbException it still switches.
        dropDownMenu.selectItem(0, 1);
        selectedUnit = 1;

        loadWordList();
    }

    // 刷新错题数量
    private void refreshErrorBadge() {
        try {
            // The same count query as retryErrorWords; a count of zero hides the badge without
            // clearing its number.
            List<DbModel> count = dbManager.selector((Class<? extends BaseItem>) (bookKind == 0 ? EnglishWord.class : Sentence.class)).select("count(*) as count")
                    .where("errorFlag", "=", 1).findAll();
            if (count != null) {
                if (count.get(0).getInt("count", 0) > 0) {
                    errorBadge.setBadgeCount(count.get(0).getInt("count", 0));
                    errorBadge.setVisibility(View.VISIBLE);
                } else {
                    errorBadge.setVisibility(View.INVISIBLE);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds word in the play list, adds step, and resets any index out of range to 0. For example,
     * with 5 items, the item at 4 and step 1 give 5, which becomes 0. A word missing from the list
     * gives -1, which also becomes 0.
     */
    public void playWord(BaseItem word, boolean bScroll, int step) {
        if (playList != null && playList.size() > 0) {
            if (word == null) {
                word = playList.get(0);
            }
            // indexOf compares with equals; the play list holds the same objects as the adapter,
            // so a highlighted row is found even after shuffling.
            int pos = playList.indexOf(word);
            pos += step;
            if (pos < 0 || pos >= playList.size()) {
                pos = 0;
            }
            playService.setPlayMode(readMode);
            selectWord(playList.get(pos));
            // Only when bScroll is true and nothing is playing does it play once from pos without
            // the repeat count; the shown callers all pass false.
            if (bScroll && !playing) {
                playService.playFrom(playList, pos < 0 || pos >= playList.size() ? 0 : pos);
            } else {
                playing = true;
                if (pos < 0 || pos >= playList.size()) {
                    pos = 0;
                }
                showPlayProgress(playList.size(), pos);
                // Each item is played repeatCount + 1 times; readMode was handed to the service
                // just above.
                playService.playRepeated(playList, pos, repeatCount + 1, 0);
                ImageView playIv = (ImageView) findViewById(R.id.play_pause_btn);
                playIv.setImageResource(R.drawable.word_pause);
            }
        } else {
            ToastUtil.showShortToastText(getApplicationContext(), "请先勾选听写内容！");
        }
    }

    /**
     * Safe to call before the service connects: the icon and flag are reset, and the service call
     * is skipped while playService is null.
     */
    public void pausePlayback() {
        ImageView playIv = (ImageView) findViewById(R.id.play_pause_btn);
        playIv.setImageResource(R.drawable.word_play);

        playing = false;
        if (playService != null) {
            playService.cancelPlayback();
        }
    }

    /**
     * Nothing is written to outState, and super is not called, so no view or activity state is
     * kept across recreation; the screen is rebuilt from the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Looks the item up in the adapter's current list, highlights it and scrolls only when the row
     * is outside the visible range; the last visible row also counts as outside, so a partly shown
     * row is scrolled into view.
     */
    public void selectWord(BaseItem word) {
        LogUtil.debug("WordPlayService", "setSelection 0");
        int nSelectedIdx = wordAdapter.getDisplayList().indexOf(word);
        wordAdapter.setSelectedIndex(nSelectedIdx);
        if (nSelectedIdx < wordListView.getFirstVisiblePosition() || nSelectedIdx >= wordListView.getLastVisiblePosition()) {
            LogUtil.debug("WordPlayService", "setSelection 1" + nSelectedIdx);
            wordListView.setSelection(nSelectedIdx);
        }
        LogUtil.debug("WordPlayService", "setSelection 2");
    }

    //显示播放进度
    public void showPlayProgress(int totalSize, int curIndex) {
        TextView percent = (TextView) findViewById(R.id.progressTipTv);
        // The position is shown one-based, for example index 2 of 10 shows as "3/10".
        percent.setText((curIndex + 1) + "/" + totalSize);
        LogUtil.debug("WordPlayService", "showPlayProgress " + curIndex);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the binding stays until unbindPlayService
     * runs in onDestroy.
     */
    private void bindPlayService() {
        Intent i = new Intent(this, WordPlayService.class);
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑service
     */
    private void unbindPlayService() {
        // Guards against unbinding twice or unbinding before a connection was made.
        if (serviceBound) {
            LogUtil.info(TAG, "BindService-->unBind()");
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
            serviceBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // attach hands this activity to the service, so it can call back into selectWord and
            // showPlayProgress.
            WordPlayService.PlayBinder binderService = (WordPlayService.PlayBinder) iBinder;
            playService = binderService.getService();
            playService.attach(WordActivity.this);

            // 设置时间间隔
            playService.setInterval((PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2) + 1) * 1000);
            // This callback arrives on the main thread after onCreate, so it overrides the
            // readMode that setupSettingsRow loaded from preferences. The interval set just above
            // is (stored value + 1) seconds, 3000 ms for the default of 2.
            if (hasNoAudio) {
                playService.setPlayMode(1);
                readMode = 1;
            }
            serviceBound = true;
        }
    };

    /**
     * A tab is added for each kind with more than one row; the word tab takes index 0, and the
     * sentence tab takes index 1, or 0 when there is no word tab.
     */
    private void setupTabBar() {
        SegmentedGroup tabBar = (SegmentedGroup) findViewById(R.id.top_tab_bar);
        int nTabCount = 0;
        try {
            List<DbModel> count = dbManager.selector(EnglishWord.class).select("count(*) as count")
                    .findAll();
            if (count != null) {
                // A kind with exactly one row gets no tab and is treated as absent.
                if (count.get(0).getInt("count", 0) > 1) {
                    tabBar.addButton(this, nTabCount++, "单词");
                }
            }
            count = dbManager.selector(Sentence.class).select("count(*) as count")
                    .findAll();
            if (count != null) {
                if (count.get(0).getInt("count", 0) > 1) {
                    tabBar.addButton(this, nTabCount, "句子");
                }
            }

            // With fewer than two tabs, the bar is hidden and the book is shown as the one kind it
            // has (sentences when only the sentence tab was added, else words), whatever iKind was
            // passed in; the units are then reloaded for that kind.
            if (tabBar.getChildCount() < 2) { // 只有一种kind
                tabBar.setVisibility(View.GONE);
                findViewById(R.id.tv_tittle).setVisibility(View.VISIBLE);
                bookKind = nTabCount == 0 && tabBar.getChildCount() == 1 ? 1 : 0;
                loadUnits();
            } else {
                tabBar.updateBackground();
                tabBar.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_tittle).setVisibility(View.GONE);
                // bookKind picks the tab to check and is clamped to the first tab when out of
                // range.
                RadioButton radioButton = (RadioButton) tabBar.getChildAt(bookKind >= 0 && bookKind < tabBar.getChildCount() ? bookKind : 0);
                radioButton.setChecked(true);

                // The listener is set after the initial check, so that check does not pause
                // playback or reload the lists a second time.
                tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final RadioGroup tabBar, int checkedId) {
                        pausePlayback();

                        ((SegmentedGroup) tabBar).updateBackground();
                        //根据id来获取到对应的view
                        View view = tabBar.findViewById(checkedId);
                        //根据view来获取索引值
                        bookKind = tabBar.indexOfChild(view);
                        // Units are reloaded before the list, so selectedUnit is clamped against
                        // the new kind's unit count before loadWordList uses it.
                        loadUnits();
                        loadWordList();
                        refreshErrorBadge();
                    }
                });
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化单元下拉菜单
     */
    private void setupUnitMenu() {
        // Called again on each loadUnits, so the menu's items, listener and selected row are set
        // again each time the unit list changes.
        dropDownMenu = (DropDownMenu) findViewById(R.id.menu);
        dropDownMenu.setMenuCount(1);
        //显示菜单个数
        dropDownMenu.setShowCount(8);
        //设置是否显示右边选中的图标
        dropDownMenu.setShowCheck(true);
        //设置选中项的图标
        dropDownMenu.setCheckIcon(R.drawable.ico_make);
        List<String[]> items = new ArrayList<String[]>();
        items.add(unitNames.toArray(new String[unitNames.size()]));
        //绑定菜单数据
        dropDownMenu.setMenuItems(items);
        dropDownMenu.setMenuSelectedListener(new OnMenuSelectedListener() {
            @Override
            public void onSelected(View view, int row, int column) {
                Log.i("MainActivity", "select " + column + " column and " + row + " row");
                if (column == 0) {
                    // Only column 0 exists, and its row numbers equal selectedUnit values: 0 all,
                    // 1 errors, 2 and up units.
                    selectedUnit = row;
                    pausePlayback();
                }
                // The list is reloaded for any selection, including the row that was already
                // chosen.
                loadWordList();
            }
        });
        //设置菜单文本颜色
        dropDownMenu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
        //设置菜单列表文本颜色
        dropDownMenu.setMenuListTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
        //设置选中文字的颜色
        dropDownMenu.setMenuTextHotColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
        //设置选中行背景颜色
        dropDownMenu.setMenuItemHotBackColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
        //默认选中
        dropDownMenu.selectItem(0, selectedUnit);
    }

    /**
     * Reads the three playback settings from preferences and writes a one-line summary on the
     * settings row; clicking the row highlights it and opens the popup.
     */
    private void setupSettingsRow() {
        titleText = (TextView) findViewById(R.id.tv_menu_set_title);

        // 配置阅读模式
        orderMode = PrefsUtil.getInt(getApplicationContext(), "Word_Voice_Order_Kind", 0);
        repeatCount = PrefsUtil.getInt(getApplicationContext(), "Word_Read_Repet_Num", 0);
        readMode = PrefsUtil.getInt(getApplicationContext(), "Word_Voice_Read_Mode", 0);
        // With defaults (order 0, read mode 0, interval value 2, repeat 0) the summary reads "顺序
        // 中/英文 间隔3秒 重复1次"; with no audio, the read-mode name is left out.
        titleText.setText((orderMode == 0 ? "顺序 " : "随机 ") + (hasNoAudio ? "" : (readModeNames[readMode])) + " 间隔"
                + (PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2) + 1)
                + "秒 重复" + (repeatCount + 1) + "次");

        settingsRow = (RelativeLayout) findViewById(R.id.menu_set);
        settingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsRow.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
                titleText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
                showSettingsPopup();
            }
        });
    }

    /**
     * 播放设置popwindow
     */
    private void showSettingsPopup() {
        // The popup and its listeners are created only once; later calls only show it again.
        if (settingsPopup == null) {
            //初始化popupwindow
            View settingsView = LayoutInflater.from(this).inflate(R.layout.popupwindow_set, null);
            settingsPopup = new PopupWindow(settingsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            //设置弹出窗体可点击
            settingsPopup.setTouchable(true);
            settingsPopup.setOutsideTouchable(true);
            // A non-null background lets the popup close when the user touches outside it.
            settingsPopup.setBackgroundDrawable(new BitmapDrawable());

            bindSettingsPopup(settingsView);

            settingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // menu_set
                    settingsRow.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_back));
                    titleText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
                }
            });

            RelativeLayout shadow = (RelativeLayout) settingsView.findViewById(R.id.rl_menu_shadow);
            shadow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsPopup.dismiss();
                }
            });

            // On dismiss, the row returns to its normal colours and the summary is rebuilt from
            // the current fields, so changes made in the popup appear at once.
            settingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // menu_set
                    settingsRow.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_back));
                    titleText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
                    titleText.setText((orderMode == 0 ? "顺序 " : "随机 ") + (hasNoAudio ? "" : (readModeNames[readMode])) + " 间隔"
                            + (PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2) + 1)
                            + "秒 重复" + (repeatCount + 1) + "次");
                }
            });
        }
        // On API 24 only, the popup is placed by window coordinates; elsewhere it is anchored
        // below the row with showAsDropDown.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
            int[] location = new int[2];
            settingsRow.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
            // The y position is the row's top plus its height; a row at y 200 with height 48 puts
            // the popup at y 248.
            location[1] = location[1] + settingsRow.getHeight();
            settingsPopup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, location[1]);
        } else
            settingsPopup.showAsDropDown(settingsRow);
    }

    /**
     * Sets each control from preferences and writes every change back at once; only the interval
     * also goes straight to the service, the other values wait for the next playback.
     */
    private void bindSettingsPopup(View popupView) {
        // Without audio, the read-mode section is hidden, since read mode stays forced to 1.
        popupView.findViewById(R.id.content_ll).setVisibility(hasNoAudio ? View.GONE : View.VISIBLE);

        // 间隔
        final TextView spanText = (TextView) popupView.findViewById(R.id.spanTv);
        // The stored value is one less than the seconds shown: a stored 2 shows "3秒".
        spanText.setText(PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2) + 1 + "秒");
        SeekBar spanBar = (SeekBar) popupView.findViewById(R.id.span_seekBar);
        spanBar.setProgress(PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2));
        spanBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                spanText.setText((progress + 1) + "秒");
                // Progress p is stored as it is and shown as p + 1 seconds; the service interval
                // becomes (p + 1) * 1000 ms, so progress 0 gives 1000 ms.
                PrefsUtil.putInt2(getApplicationContext(), "Word_Read_Time_Span", progress);
                // 设置时间间隔
                playService.setInterval((progress + 1) * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 重复
        final TextView repetText = (TextView) popupView.findViewById(R.id.repetTv);
        repetText.setText((repeatCount + 1) + "次");
        SeekBar repetBar = (SeekBar) popupView.findViewById(R.id.repet_seekBar);
        repetBar.setProgress(repeatCount);
        repetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repetText.setText((progress + 1) + "次");
                PrefsUtil.putInt2(getApplicationContext(), "Word_Read_Repet_Num", progress);
                // Progress p stored here means p + 1 plays of each item on the next playWord call.
                repeatCount = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 顺序
        SegmentedGroup orderSg = (SegmentedGroup) popupView.findViewById(R.id.order_sg);
        // The stored order value is used as a child index, so 0 checks the first radio button and
        // 1 the second.
        RadioButton radioButton = (RadioButton) orderSg.getChildAt(PrefsUtil.getInt(getApplicationContext(), "Word_Voice_Order_Kind", 0));
        radioButton.setChecked(true);
        orderSg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                //根据id来获取到对应的view
                View view = group.findViewById(checkedId);
                //根据view来获取索引值
                int index = group.indexOfChild(view);
                PrefsUtil.putInt2(getApplicationContext(), "Word_Voice_Order_Kind", index);
                // The index of the checked button becomes the order mode: 0 keeps the list order,
                // 1 shuffles.
                orderMode = index;
            }
        });

        // 阅读方式
        SegmentedGroup contentSg = (SegmentedGroup) popupView.findViewById(R.id.content_sg);
        RadioButton trueButton = (RadioButton) contentSg.getChildAt(PrefsUtil.getInt(getApplicationContext(), "Word_Voice_Read_Mode", 0));
        trueButton.setChecked(true);
        contentSg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                //根据id来获取到对应的view
                View view = group.findViewById(checkedId);
                //根据view来获取索引值
                int index = group.indexOfChild(view);
                PrefsUtil.putInt2(getApplicationContext(), "Word_Voice_Read_Mode", index);
                // Takes effect on the next playWord call, which passes readMode to the service.
                readMode = index;
            }
        });
    }

    /**
     * Rebuilds the unit labels and records for the current kind and book, clamps selectedUnit,
     * then rebuilds the drop-down menu; on a DbException the menu is rebuilt with whatever labels
     * exist.
     */
    public void loadUnits() {
        try {
            unitNames.clear();

            // Groups the rows by unitId to get one record per unit with its item count, in
            // ascending unitId order.
            unitRecords = dbManager.selector((Class<? extends BaseItem>) (bookKind == 0 ? EnglishWord.class : Sentence.class)).where("bookId", "=", bookId)
                    .groupBy("unitId").select("unitId", "count(unitId) as count").orderBy("unitId", false).findAll();

            // These two fixed rows keep unit labels starting at index 2, which matches
            // selectedUnit - 2 in unitRecords.
            unitNames.add(getString(R.string.all_unit));
            unitNames.add(getString(R.string.all_error_ques));
            int nOffset = 0;
            if (unitRecords != null) {
                for (DbModel record : unitRecords) {
                    int unitId = record.getInt("unitId", 0);
                    if (unitId < 0) {
                        // The first negative id, the lowest because of the ascending order, sets
                        // the offset. For ids -3, -2, -1 the offset is 3, giving "Starter Unit1",
                        // "Starter Unit2", "Starter Unit3"; positive ids are labelled as they are,
                        // for example "Unit1(25)".
                        if (nOffset == 0) nOffset = -unitId;
                        unitNames.add("Starter Unit" + (unitId + nOffset + 1) + "(" + record.getInt("count", 0) + ")");
                    } else {
                        unitNames.add("Unit" + unitId + "(" + record.getInt("count", 0) + ")");
                    }
                    record.getInt("count", 0);
                }
            }
            // A unit row beyond the new unit count falls back to 2, the first unit; for example,
            // row 7 with only 3 units becomes 2.
            if (selectedUnit - 2 >= unitRecords.size()) {
                selectedUnit = 2;
            }

        } catch (DbException e) {
            LogUtil.error(e.getMessage(), e);
        }
        // The menu is rebuilt even when the query failed, so it always shows the two fixed rows.
        setupUnitMenu();
    }

    /**
     * Queries the rows for the current kind and the selected menu row and hands them to the
     * adapter, which clears its highlight; on a DbException the adapter receives null.
     */
    private void loadWordList() {
        if (bookKind == 0) {
            List<EnglishWord> wordList = null;
            try {
                switch (selectedUnit) {
                    case 0: // 全部
                        // The "all" and "errors" views are ordered by the index column, and single
                        // units by sequence.
                        wordList = dbManager.selector(EnglishWord.class).where("bookId", "=", bookId).orderBy("index").findAll();
                        break;
                    case 1: // 错题
                        wordList = dbManager.selector(EnglishWord.class).where("bookId", "=", bookId)
                                .and("errorFlag", "=", 1).orderBy("index").findAll();
                        break;
                    default://获取单词表
                        // The same clamp as in loadUnits, repeated because selectedUnit can also
                        // be set by the menu or the retry action.
                        if (selectedUnit - 2 >= unitRecords.size()) {
                            selectedUnit = 2;
                        }
                        // The unit row is turned into its real unitId through unitRecords before
                        // filtering.
                        wordList = dbManager.selector(EnglishWord.class).where("bookId", "=", bookId).and("unitId", "=", unitRecords.get(selectedUnit - 2).getInt("unitId", 0))
                                .orderBy("sequence").findAll();
                        break;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }

            wordAdapter.setWords(wordList);
        } else {
            List<Sentence> wordList = null;
            try {
                switch (selectedUnit) {
                    case 0: // 全部
                        wordList = dbManager.selector(Sentence.class).where("bookId", "=", bookId).orderBy("index").findAll();
                        break;
                    case 1: // 错题
                        wordList = dbManager.selector(Sentence.class).where("bookId", "=", bookId)
                                .and("errorFlag", "=", 1).orderBy("index").findAll();
                        break;
                    default://获取句子表
                        if (selectedUnit - 2 >= unitRecords.size()) {
                            selectedUnit = 2;
                        }
                        wordList = dbManager.selector(Sentence.class).where("bookId", "=", bookId).and("unitId", "=", unitRecords.get(selectedUnit - 2).getInt("unitId", 0))
                                .orderBy("sequence").findAll();
                        break;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }

            // Calling setSentences switches the adapter to sentence mode; the word list it held
            // stays in memory unused.
            wordAdapter.setSentences(wordList);
        }
    }

    /**
     * Holds one word list and one sentence list and shows only the one chosen by mode;
     * selectedIndex marks the row currently played or tapped.
     */
    private class WordListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<EnglishWord> bookWords;
        private List<Sentence> sentences;

        /**
         * 0 shows bookWords, 1 shows sentences; it is set only by setWords and setSentences.
         */
        private int mode = 0;
        /**
         * -1 means no row is highlighted; each new list resets it.
         */
        private int selectedIndex = -1;

        public WordListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public List<BaseItem> getDisplayList() {
            // Returns a new list each call, so callers can shuffle or change it without touching
            // the rows.
            return new ArrayList<>(mode == 0 ? bookWords : sentences);
        }

        public void setWords(List<EnglishWord> wordList) {
            mode = 0;
            this.bookWords = wordList;
            selectedIndex = -1;
            // Invalidating makes the list rebuild every row, so the new list and the cleared
            // highlight both show.
            notifyDataSetInvalidated();
        }

        public void setSentences(List<Sentence> wordList) {
            mode = 1;
            this.sentences = wordList;
            selectedIndex = -1;
            notifyDataSetInvalidated();
        }

        /**
         * Both notifications redraw the rows, so the highlight moves to the new index; -1 clears
         * it.
         */
        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        /**
         * Returns null when the current list is empty, and the first item when nothing valid is
         * highlighted; play, prev, next and resume all start from this item.
         */
        public BaseItem getSelectedWord() {
            List<? extends BaseItem> items = mode == 0 ? bookWords : sentences;
            if (items == null || items.size() < 1)
                return null;
            // 选中项越界时取第一项
            return items.get(selectedIndex >= 0 && selectedIndex < getCount() ? selectedIndex : 0);
        }

        @Override
        public int getCount() {
            return mode == 0 ? (bookWords != null ? bookWords.size() : 0) : (sentences != null ? sentences.size() : 0);
        }

        @Override
        public Object getItem(int i) {
            // When the current list is null, the Integer 0 is returned instead of an item.
            return mode == 0 ? (bookWords == null ? 0 : bookWords.get(i)) : (sentences == null ? 0 : sentences.get(i));
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new row view is inflated only when none is recycled, and its ViewHolder keeps the
            // child lookups for later reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.word_listitem, viewGroup, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                if (mode == 0) {

                    holder.wordView.setText(bookWords.get(position).getEnglish1());
                    holder.wordView.getPaint().setFakeBoldText(bookWords.get(position).isBold());
                    // An empty phonetic field leaves the line blank; otherwise it is shown between
                    // slashes, for example "abc" becomes "/abc/".
                    holder.phoneticView.setText(StringUtils.isEmpty(bookWords.get(position).getEvo1()) ? "" : ("/" + bookWords.get(position).getEvo1() + "/"));
                    holder.meaningView.setText(bookWords.get(position).getChinese1());
                } else {
                    holder.wordView.setText(sentences.get(position).getEnglish1());
                    // Sentence rows are always bold and have no phonetic line, since that view is
                    // cleared for them.
                    holder.wordView.getPaint().setFakeBoldText(true);
                    holder.phoneticView.setText("");
                    holder.meaningView.setText(sentences.get(position).getChinese1());
                }
                // A recycled view may still carry an old highlight, so both branches set the
                // background each time.
                if (position == selectedIndex) {
                    holder.rootView.setBackgroundColor(getResources().getColor(R.color.orange_light1));
                } else {
                    holder.rootView.setBackgroundColor(Color.WHITE);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            public View rootView;
            public TextView wordView;
            public TextView phoneticView;
            public TextView meaningView;

            public ViewHolder(View view) {
                this.rootView = view;
                wordView = (TextView) view.findViewById(R.id.listview_item_word);
                phoneticView = (TextView) view.findViewById(R.id.listview_item_evo);
                meaningView = (TextView) view.findViewById(R.id.listview_item_chinese);
            }
        }
    }
}
