/*
 * Loads a book's word rows from a per-book xUtils database, shows them in a swipeable checklist,
 * and reads the checked rows aloud through a bound CNWordPlayService, or hands them to
 * CNWordTestActivity. initViews reads the intent extras, opens the database, builds the kind tabs
 * and the menus, and ends with reloadWords, which queries rows by unitIndex, filterClause and the
 * catalog title and gives them to WordListAdapter. The catalog popup, the error button and the
 * tabs all change that shared state and then call reloadWords again. playList, playing and
 * resumePending tie the play controls to the audio-focus and phone-state callbacks, so an
 * interrupted run can restart later. The settings popup stores the reading interval, repeat count
 * and order in preferences and pushes them to the service or to the next playback.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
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
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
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
import com.pelvivia.xy.main.bean.BaseItem;
import com.pelvivia.xy.main.bean.Word;
import com.pelvivia.xy.main.util.BadgeView;
import com.pelvivia.xy.main.util.SegmentedGroup;
import com.pelvivia.xy.main.util.expandablechecklist.BookChild;
import com.pelvivia.xy.main.util.expandablechecklist.BookGroup;
import com.pelvivia.xy.main.util.expandablechecklist.ChecklistAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Holds the screen state as fields shared by the listeners, so every query and playback call reads
 * whatever the last tab, catalog or settings change left in them.
 */
public class CNWordActivity extends BaseActivity {

    private static final String TAG = "WordActivity";
    private ExpandableListView catalogList;
    private TextView catalogTitle;
    private DbManager dbManager;
    private RelativeLayout catalogMenu;
    private RelativeLayout setMenu;
    private PopupWindow catalogPopup;
    private PopupWindow setPopup;
    private TextView menuSetTitle;
    /**
     * Row selector read by reloadWords and passed to the test activity; catalog clicks,
     * showErrorQuestions and buildCatalogItems all write it.
     */
    private int unitIndex = 0;
    /**
     * The unitIndex each catalog group stands for, by group position: 0 and 1 for the two fixed
     * groups, unitId + 1 for a unit group.
     */
    private List<Integer> groupUnitIndexes = new ArrayList<>();
    /**
     * Reduced modulo 1000 in initViews, then used in the word queries and passed to the test
     * activity.
     */
    private int bookId;
    /**
     * Passed with bookId to the application to open the database config, and forwarded unchanged
     * to the test activity.
     */
    private String bookPath;
    private BadgeView errorBadge;
    private Button errorButton;
    private SwipeMenuListView menuListView;
    private WordListAdapter wordAdapter;
    /**
     * Stored as seek-bar progress, so the service is asked for repeatCount + 1 readings per item;
     * 0 means each item is read once.
     */
    private int repeatCount = 0;
    /**
     * Index of the chosen order button; any value above 0 makes the play button shuffle playList
     * before starting.
     */
    private int orderKind = 0;
    /**
     * True when the catalog adapter must be rebuilt on the next popup show; a tab switch sets it
     * because the kind filter changes which units and lessons exist.
     */
    private boolean catalogDirty = true;
    private boolean serviceBound = false;
    private Typeface typeface;
    /**
     * Null until onServiceConnected runs, because binding completes asynchronously after onCreate.
     */
    private CNWordPlayService playService;
    /**
     * True while a run over playList is active; the play/pause button and pausePlayback both
     * branch on it.
     */
    public boolean playing = false;
    /**
     * SQL fragment passed to expr() in every word query; it starts with " and " so it can follow a
     * where clause, and " and 1=1 " keeps all rows.
     */
    private String filterClause;
    /**
     * 0 and 1 pick the two kind filters, anything else keeps all rows; setupTabBar sets -1 when no
     * tabs are shown.
     */
    private int kind = -1;
    /**
     * Snapshot of the checked rows taken when the play button is pressed, possibly shuffled;
     * startPlayback indexes into it and the close button clears it.
     */
    private List<BaseItem> playList;
    private Button selectAllButton;
    /**
     * Kept as a field so the rationale dialog and onRequestPermissionsResult can reach the same
     * request object.
     */
    private PermissionRequest permissionRequest;
    public AudioManager audioManager;

    /**
     * setContentView must come before bindPlayService and initViews because initViews looks up
     * views; the service connection arrives later, so playService may still be null while
     * initViews runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarDrawable(R.drawable.bg_statusbar);
        requestPhonePermission();
        initAudioManager();
        setContentView(R.layout.activity_cnword);
        bindPlayService();
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Loads the pinyin font from assets on first use and caches it, so every list row shares one
     * Typeface instance.
     */
    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Pinyinok-C.ttf");
        }
        return typeface;
    }

    private void initAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Permanent focus loss pauses and gives up focus; a transient loss only pauses; ducking is
     * logged with no volume change; regaining focus resumes only if a pause was recorded.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_LOSS");
                    pausePlayback();
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // 暂停播放，但保留播放器资源。
                    pausePlayback();
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    LogUtil.debug("AudioFocus1", "AUDIOFOCUS_GAIN");
                    resumePlayback();
                    break;
                default:
            }
        }
    };
    /**
     * Set only when pausePlayback stopped a running playList, so resumePlayback restarts just what
     * an interruption cut off.
     */
    private boolean resumePending = false;

    /**
     * A running list is stopped and marked for resumption; otherwise only the service's current
     * media is stopped, such as a single row played by tapping it, and nothing is marked.
     */
    private void pausePlayback() {
        if (playing) {
            stopPlayback();
            resumePending = true;
        } else {
            if (playService != null) {
                playService.stopMedia();
            }
        }
    }

    /**
     * Restarts from the adapter's highlighted row with offset 0, so the interrupted word is read
     * again from its beginning; startPlayback falls back to index 0 if that row is not in
     * playList.
     */
    private void resumePlayback() {
        if (resumePending) {
            startPlayback(wordAdapter.getSelectedItem(), 0);
            resumePending = false;
        }
    }

    /**
     * On API 23 and later the phone receiver is registered only once READ_PHONE_STATE is granted;
     * below 23 or when already granted it is registered at once. On denial no receiver is
     * registered and a long toast explains that calls will no longer stop playback.
     */
    private void requestPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 2 must match the check in onRequestPermissionsResult, which is the
                // only path that forwards the system result to this request.
                permissionRequest = PermissionRequest.with(this).setRequestCode(2).
                        setPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}).setCallback(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // User granted the permission.
                        registerPhoneReceiver();
                    }

                    @Override
                    public void onDenied() {
                        // User denied the permission.
                        ToastUtil.showLongToastText(getApplicationContext(), "您已拒绝了访问电话状态权限，来电话时智能停止课文播放功能被关闭");
                    }

                    @Override
                    public void onShowRationale(String[] permissions) {
                        // User denied the permission, but we can show rationale.
                        new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(CNWordActivity.this)
                                .setTitle("提示").setMessage("为了开启来电话时智能停止课文播放功能，请允许访问来电状态权限")
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the user confirms the rationale dialog, the same
                                        // request is sent again with its rationale step switched
                                        // off.
                                        permissionRequest.setIgnoreRationale(true);
                                        permissionRequest.request();
                                    }
                                })
                                .create().show();
                    }
                }).request();
            } else {
                registerPhoneReceiver();
            }
        } else {
            registerPhoneReceiver();
        }
    }

    /**
     * Registers on the application context, which is why onDestroy unregisters from the
     * application context as well; the listener is set first so the first broadcast already has a
     * callback.
     */
    private void registerPhoneReceiver() {
        //动态注册广播接收者， 监听电话状态的改变
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        //设置广播接受者监听电话状态改变
        phoneReceiver.setCallStateListener(phoneListener);
        getApplicationContext().registerReceiver(phoneReceiver, intentFilter);
    }

    /**
     * Results are forwarded only for code 2 and only when a request object exists, which is the
     * case only after requestPhonePermission asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2 is the request code given to permissionRequest above; results for other codes are not
        // forwarded.
        if (requestCode == 2) {
            if (permissionRequest != null) {
                permissionRequest.onRequestPermissionsResult(permissions, grantResults);
            }
        }
    }

    /**
     * Idle resumes an interrupted run, off-hook always pauses, and ringing pauses only when the
     * ring stream volume is above zero, so a muted ring leaves reading going.
     */
    PhoneReceiver.CallStateListener phoneListener = new PhoneReceiver.CallStateListener() {
        @Override
        public void onCallIdle() {
            resumePlayback();
        }

        @Override
        public void onCallRinging() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                pausePlayback();
            }
        }

        @Override
        public void onCallOffhook() {
            pausePlayback();
        }
    };
    /**
     * Created with the field initializers, so it exists in onDestroy even when it was never
     * registered; the IllegalArgumentException that unregistering then throws is caught there.
     */
    private PhoneReceiver phoneReceiver = new PhoneReceiver();


    @Override
    public void onResume() {
        LogUtil.debug("PageActivity0", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.debug("PageActivity0", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.debug("PageActivity0", "onStop");
        super.onStop();
    }

    /**
     * Unbinds the play service and unregisters the phone receiver after the superclass call.
     */
    @Override
    protected void onDestroy() {
        LogUtil.debug("PageActivity0", "onDestroy");
        super.onDestroy();

        //Unbind Play Service
        unbindPlayService();
        // 注销电话状态监听器
        try {
            if (phoneReceiver != null) {
                getApplicationContext().unregisterReceiver(phoneReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * iKind selects the filter: 0 keeps rows with isShizi=1, 1 keeps rows with isXiezi=1, any
     * other value keeps every row; a missing extra means 0.
     */
    private void initViews() {
        kind = getIntent().getIntExtra("iKind", 0);
        switch (kind) {
            case 0:
                filterClause = " and isShizi=1 ";
                break;
            case 1:
                filterClause = " and isXiezi=1 ";
                break;
            default:
                filterClause = " and 1=1 ";
                break;
        }

        // Missing extra gives 5; the modulo keeps the last three digits, so 1005 and 2005 both
        // become 5.
        bookId = getIntent().getIntExtra("bookId", 5);
        bookId = bookId % 1000;
        bookPath = getIntent().getStringExtra("bookLocalPathFlag");
        // If getDb throws, only the stack trace is printed and dbManager keeps its previous value.
        try {
            dbManager = x.getDb(MyApplication.getInstance().getBookDaoConfig(bookPath, bookId));
        } catch (DbException e) {
            e.printStackTrace();
        }

        menuListView = (SwipeMenuListView) findViewById(R.id.listview_menu_list);
        // With this mode the list scrolls to its end whenever the adapter reports a data change.
        menuListView.setTranscriptMode(SwipeMenuListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // create menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(com.baoyz.swipemenulistview.SwipeMenu menu) {
                // Each row's swipe menu has exactly one item, so index 0 is the only case the
                // click listener handles.
                com.baoyz.swipemenulistview.SwipeMenuItem openItem = new com.baoyz.swipemenulistview.SwipeMenuItem(
                        getApplicationContext());
                openItem.setBackground(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark)));
                // set item width
                openItem.setWidth(AppInfoUtils.dip2px(getApplicationContext(), 100.0F));
                // set item title
                openItem.setTitle("转到课文");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color;
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };
        menuListView.setMenuCreator(creator);

        // Swiping a row offers a jump to its lesson page.
        menuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, com.baoyz.swipemenulistview.SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // open
                        if (wordAdapter != null && wordAdapter.getItemsCopy() != null && wordAdapter.getItemsCopy().get(position) != null
                                && wordAdapter.getItemsCopy().get(position).getPageNum() > 0) {
                            // Reached only when the row has a page number above 0; the page and
                            // current kind go back to the caller as RESULT_OK and this screen
                            // finishes, otherwise a toast reports the word is not in the lesson
                            // text.
                            Intent intent = new Intent(CNWordActivity.this, PageActivity.class);
                            intent.putExtra("curPage", wordAdapter.getItemsCopy().get(position).getPageNum());
                            intent.putExtra("iKind", kind);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            ToastUtil.showShortToastText(getApplicationContext(), "课文中未出现");
                        }
                        break;
                }
                return false;
            }
        });
        wordAdapter = new WordListAdapter(this);
        menuListView.setAdapter(wordAdapter);

        // Tapping a row stops any running list, highlights that row and plays only its own audio;
        // playList is not touched, so the play controls keep their last list.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopPlayback();
                List<BaseItem> items = wordAdapter.getItemsCopy();
                if (items != null && items.size() > 0) {
                    BaseItem item = items.get(position);
                    highlightItem(item);
                    playService.playAudio(item.getAudioE());
                } else {
                    ToastUtil.showShortToastText(getApplicationContext(), "无可听写内容！");
                }
            }
        });
        // error set manager
        errorButton = (Button) findViewById(R.id.iv_error);
        // Opens the error set for the current kind filter, or shows a toast when it is empty.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showErrorQuestions();
            }
        });

        // The badge is attached to the error button and filled right away so it shows the error
        // count for the starting kind filter.
        errorBadge = new BadgeView(this);
        errorBadge.setTargetView(errorButton);
        errorBadge.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        updateErrorBadge();

        // The extra is a zero-based unit number shifted by one: a missing extra (-1) gives 0, the
        // whole book, and 2 gives 3, which reloadWords reads as unit 2.
        unitIndex = getIntent().getIntExtra("UnitCurIndex", -1) + 1;
        initMenuViews();

        // setupTabBar may reset kind to -1 and filterClause to all rows when fewer than two tabs
        // qualify, so the first reloadWords must run after it.
        setupTabBar();//必须放在reloadWords前面

        ImageView back = (ImageView) findViewById(R.id.iv_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //开始播放按钮
        findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the checked rows in list order; an empty selection only shows a toast and
                // leaves the player hidden.
                playList = wordAdapter.getCheckedItems();
                if (playList == null || playList.size() <= 0) {
                    ToastUtil.showShortToastText(getApplicationContext(), "请先勾选听写内容！");
                    return;
                } else {
                    if (orderKind > 0) {
                        Collections.shuffle(playList);
                    }
                    findViewById(R.id.word_play_ll).setVisibility(View.VISIBLE);

                    // Slides the player panel up from one own height below its place to its final
                    // position.
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
                    animation.setDuration(500);//设置动画持续时间
                    findViewById(R.id.play_ll).startAnimation(animation);

                    // A null item makes startPlayback begin at playList's first entry.
                    startPlayback(null, 0);
                }
            }
        });

        //播放控制按钮（故意将此区别于上面的播放按钮）
        findViewById(R.id.play_pause_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between stopping and restarting from the highlighted row, which
                // startPlayback maps into playList.
                if (playing) {
                    stopPlayback();
                } else {
                    startPlayback(wordAdapter.getSelectedItem(), 0);
                }
            }
        });
        //播放控制按钮-向前
        findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops first, then restarts one entry before the highlighted row; from the first
                // entry the index becomes -1 and startPlayback moves it to 0.
                stopPlayback();
                startPlayback(wordAdapter.getSelectedItem(), -1);
            }
        });
        //播放控制按钮-向后
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops first, then restarts one entry after the highlighted row; from the last of
                // five entries 4 + 1 = 5 is out of range and playback restarts at entry 0.
                stopPlayback();
                startPlayback(wordAdapter.getSelectedItem(), 1);
            }
        });
        //播放控制按钮-关闭
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the panel down by its own height; fill-after keeps it off screen until
                // the animation end hides the outer container.
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
                animation.setDuration(500);//设置动画持续时间
                animation.setFillAfter(true);
                findViewById(R.id.play_ll).startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.word_play_ll).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Clearing playList makes later play/pause, previous and next presses show the
                // empty-selection toast until play is pressed again.
                playList = null;
                wordAdapter.setSelectedIndex(-1, false);
                stopPlayback();
            }
        });

        //播放控制按钮-屏蔽外层的点击事件
        findViewById(R.id.play_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //播放控制按钮-屏蔽外层的点击事件
        findViewById(R.id.play_transparent_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grows the close button from zero to 1.4 times its size around its centre,
                // pointing at the way out while the overlay blocks the list.
                ScaleAnimation animation = new ScaleAnimation(0f, 1.4f, 0f, 1.4f,
                        Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                animation.setDuration(500);//设置动画持续时间
                animation.setRepeatCount(0);//设置重复次数
                findViewById(R.id.close_btn).startAnimation(animation);
                ToastUtil.showShortToastText(getApplicationContext(), "请先退出听写模式");
            }
        });

        //测试
        findViewById(R.id.test_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the test; at least one row must be checked.
                stopPlayback();
                if (wordAdapter.getCheckedCount() < 1) {
                    ToastUtil.showShortToastText(getApplicationContext(), "请先勾选要测试的生字或词语！");
                    return;
                }
                // Request code 1; onActivityResult refreshes the error badge when the test returns
                // RESULT_OK.
                Intent intent = new Intent(CNWordActivity.this, CNWordTestActivity.class);
                intent.putExtra("iKind", kind);
                intent.putExtra("unitIndex", unitIndex);
                intent.putExtra("unitTittle", catalogTitle.getText().toString());
                intent.putExtra("wordIndexList", wordAdapter.getCheckedIndexes());
                intent.putExtra("bookId", bookId);
                intent.putExtra("bookLocalPathFlag", bookPath);
                startActivityForResult(intent, 1);
            }
        });

        //全选
        selectAllButton = (Button) findViewById(R.id.selectAll_btn);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks every row unless all are already checked, in which case it unchecks them
                // all.
                wordAdapter.toggleAllChecked();
            }
        });

        // Runs last so the tabs have settled kind and filterClause and the catalog title holds its
        // starting text.
        reloadWords();
    }

    /**
     * A tab is added for each kind with more than one matching row, so positions shift: if only
     * the second kind qualifies it becomes position 0. With fewer than two tabs the bar is hidden,
     * the plain title shown and the filter widened to all rows.
     */
    private void setupTabBar() {
        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.top_tab_bar);

        //检测生字是否大于一个
        int index = 0;
        try {
            // The count query returns one row whose count column is read with default 0.
            List<DbModel> dbModels = dbManager.selector(Word.class).select("count(*) as count").where("isShizi", "=", 1).findAll();
            if (dbModels != null && dbModels.get(0).getInt("count", 0) > 1) {
                index++;
                segmentedGroup.addButton(this, 0, "识字");
            }
            //检测写字是否大于一个
            dbModels = dbManager.selector(Word.class).select("count(*) as count").where("isXiezi", "=", 1).findAll();
            if (dbModels != null && dbModels.get(0).getInt("count", 0) > 1) {
                segmentedGroup.addButton(this, index, "写字");
                index++;
            }
            // Only with both tabs present do child positions 0 and 1 line up with the kind numbers
            // used in the filter switch.
            if (segmentedGroup.getChildCount() < 2) {
                segmentedGroup.setVisibility(View.GONE);
                findViewById(R.id.tv_tittle).setVisibility(View.VISIBLE);
                kind = -1;
                filterClause = " and 1=1 ";
            } else {
                segmentedGroup.updateBackground();
                segmentedGroup.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_tittle).setVisibility(View.GONE);
                index = 0;
                // An out-of-range kind, such as -1 from an unknown extra, selects the first tab.
                if (kind >= 0 && kind < segmentedGroup.getChildCount()) {
                    index = kind;
                }
                RadioButton radioButton = (RadioButton) segmentedGroup.getChildAt(index);
                // The tab is checked before the listener is attached, so this initial selection
                // does not trigger a second reload.
                radioButton.setChecked(true);

                // A tab change stops playback, switches the filter, reloads rows and the badge,
                // and marks the catalog for rebuilding since unit and lesson counts depend on the
                // filter.
                segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        stopPlayback();
                        ((SegmentedGroup)group).updateBackground();
                        // The checked tab's position becomes the new kind, so the first tab gives
                        // 0 and the second 1.
                        kind = group.indexOfChild(group.findViewById(checkedId));
                        switch (kind) {
                            case 0:
                                filterClause = " and isShizi=1 ";
                                break;
                            case 1:
                                filterClause = " and isXiezi=1 ";
                                break;
                            default:
                                filterClause = " and 1=1 ";
                                break;
                        }
                        reloadWords();
                        updateErrorBadge();
                        catalogDirty = true;
                    }
                });
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the result code; the test activity is the only activity this screen starts for a
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 更新重做情况数(刚做完测试)
        if (resultCode == RESULT_OK) {
            // A finished test may change error flags, so the badge count is queried again.
            updateErrorBadge();
        }
    }

    /**
     * Counts error rows under the current filter; if none, a toast is shown and the list is left
     * unchanged.
     */
    private void showErrorQuestions() {
        try {
            List<DbModel> dbModels = dbManager.selector(Word.class).select("count(*) as count").
                    where("errorFlag", "=", 1).expr(filterClause).findAll();
            if (dbModels != null && dbModels.get(0).getInt("count", 0) < 1) {
                ToastUtil.showShortToastText(getApplicationContext(), "你太棒了，当前没有错题~");
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // If the count query threw, control still reaches here and the error set is loaded.
        unitIndex = 1;
        catalogTitle.setText(getString(R.string.all_error_ques));
        reloadWords();
    }

    /**
     * The count uses the same errorFlag and kind filter as the error button; a zero count hides
     * the badge with INVISIBLE, which keeps its layout space.
     */
    private void updateErrorBadge() {
        try {
            List<DbModel> dbModels = dbManager.selector(Word.class).select("count(*) as count").
                    where("errorFlag", "=", 1).expr(filterClause).findAll();
            if (dbModels != null) {
                if (dbModels.get(0).getInt("count", 0) > 0) {
                    errorBadge.setBadgeCount(dbModels.get(0).getInt("count", 0));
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
     * Resolves the start from item and offset, highlights it, updates the progress label and hands
     * the whole list to the service. Example: item at index 2 of 6 with offset 1 starts at index 3
     * and shows "4/6"; an item not in the list gives -1 + offset, and any out-of-range result
     * becomes 0.
     */
    public void startPlayback(BaseItem item, int offset) {
        if (playList != null && playList.size() > 0) {
            if (item == null) {
                item = playList.get(0);
            }
            int index = playList.indexOf(item);
            index += offset;//向上或向下滚动单词数
            if (index < 0 || index >= playList.size()) {
                index = 0;
            }
            highlightItem(playList.get(index));

            // Set before the service call so focus and call callbacks see an active run while it
            // starts.
            playing = true;
            if (index < 0 || index >= playList.size()) {
                index = 0;
            }
            showPlayProgress(playList.size(), index);
            // Each item is requested repeatCount + 1 times, so progress 2 on the repeat bar means
            // three readings.
            playService.play(playList, index, (repeatCount + 1), 0);
            ((ImageView) findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.word_pause);
        } else {
            ToastUtil.showShortToastText(getApplicationContext(), "请先勾选听写内容！");
        }
    }

    /**
     * The icon and flag are reset even before the service is bound; the service is told to stop
     * only when present.
     */
    public void stopPlayback() {
        ((ImageView) findViewById(R.id.play_pause_btn)).setImageResource(R.drawable.word_play);
        playing = false;
        if (playService != null) {
            playService.stopPlayback();
        }
    }

    /**
     * The row position comes from indexOf on the adapter's current rows, so a word from an earlier
     * reload is not found, gives -1 and highlights no row.
     */
    public void highlightItem(BaseItem item) {
        LogUtil.debug("WordPlayService", "setSelection 0");
        final int selectIndex = wordAdapter.getItemsCopy().indexOf(item);
        wordAdapter.setSelectedIndex(selectIndex, true);

        //判断当前是否可见
        if (selectIndex < menuListView.getFirstVisiblePosition() || selectIndex >= menuListView.getLastVisiblePosition()) {
            LogUtil.debug("WordPlayService", "setSelection 1" + selectIndex);
            // Scrolls when the row is above the first visible position or at or below the last
            // visible one, so the bottom row, which may be only partly shown, is also brought to
            // the top.
            menuListView.setSelection(selectIndex);
        }
        LogUtil.debug("WordPlayService", "setSelection 2");
    }

    public void showPlayProgress(int size, int index) {
        TextView tv = ((TextView) findViewById(R.id.progressTipTv));
        // Shows a one-based position, so index 0 of 12 reads "1/12".
        tv.setText((index + 1) + "/" + size);
        LogUtil.debug("WordPlayService", "showPlayProgress " + index);
    }

    private void bindPlayService() {
        Intent intent = new Intent(this, CNWordPlayService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding is skipped when no connection is active, since unbindService throws
     * IllegalArgumentException for a connection that is not bound.
     */
    private void unbindPlayService() {
        if (serviceBound) {
            LogUtil.info(TAG, "BindService-->unBind()");
            if (serviceConnection != null)
                unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Disconnection only clears the bound flag; the playService reference is kept.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service gets this activity and then the stored interval as milliseconds: stored
            // progress 2 becomes (2 + 1) * 1000 = 3000.
            playService = ((CNWordPlayService.PlayBinder) service).getService();
            playService.attach(CNWordActivity.this);
            // 保存的是进度值，实际间隔为进度值+1秒
            playService.setPauseDelay((PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2) + 1) * 1000);
            serviceBound = true;
        }
    };

    /**
     * The catalog title starts as the all-units text, which reloadWords treats as a unit selection
     * when unitIndex is 2 or more.
     */
    private void initMenuViews() {
        catalogTitle = (TextView) findViewById(R.id.tv_menu_catalog_title);
        catalogTitle.setText(getString(R.string.all_unit));

        catalogMenu = (RelativeLayout) findViewById(R.id.menu_catalog);
        catalogMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogMenu.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
                catalogTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
                showCatalogPopup();
            }
        });

        menuSetTitle = (TextView) findViewById(R.id.tv_menu_set_title);
        // Read here so playback uses the stored order and repeat count even when the settings
        // popup is never opened.
        orderKind = PrefsUtil.getInt(getApplicationContext(), "Word_Voice_Order_Kind", 0);
        repeatCount = PrefsUtil.getInt(getApplicationContext(), "Word_Read_Repet_Num", 0);

        setMenu = (RelativeLayout) findViewById(R.id.menu_set);
        setMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
                menuSetTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
                showSetPopup();
            }
        });
    }

    /**
     * Returns the two fixed groups followed by one group per unitId of this book under the kind
     * filter, each labelled with its row count and holding its lessons as children ordered by
     * average sequence. It also refreshes groupUnitIndexes, and when the catalog title equals a
     * lesson name it sets unitIndex to that lesson's unit plus one.
     */
    public ArrayList<BookGroup> buildCatalogItems() {
        ArrayList<BookGroup> list = new ArrayList<BookGroup>();
        list.add(new BookGroup(0, getString(R.string.all_unit)));
        BookGroup errorGroup = new BookGroup(0, getString(R.string.all_error_ques));
        // The two fixed groups take positions 0 and 1, so the first unit group sits at position 2.
        // Tapping a unit group sets unitIndex to its unitId + 1, which reloadWords turns back into
        // the unitId, also when the kind filter leaves some units out of the catalog.
        list.add(errorGroup);
        // Refilled on every rebuild so it matches the new list; units 1 and 3 give [0, 1, 2, 4],
        // putting unit 3 at group position 3.
        groupUnitIndexes.clear();
        groupUnitIndexes.add(0);
        groupUnitIndexes.add(1);

        try {
            // Groups the book's rows by unitId and counts each unit under the current kind filter.
            List<DbModel> dbModels = dbManager.selector(Word.class).where("bookId", "=", bookId).expr(filterClause).
                    groupBy("unitId").select("unitId", "count(unitId) as count").orderBy("unitId", false).findAll();
            if (dbModels == null) {
                return list;
            }
            for (int i = 0; i < dbModels.size(); i++) {
                DbModel dbModel = dbModels.get(i);
                // Kept in step with list.add below, one entry per unit group, so group positions
                // map straight to unitIndex values.
                groupUnitIndexes.add(dbModel.getInt("unitId", 0) + 1);
                // The group id is the loop index, not the unitId; the unitId appears only in the
                // title.
                BookGroup unitGroup = new BookGroup(i, "第" + dbModel.getString("unitId") + "单元(" + dbModel.getInt("count", 0) + ")");

                //add sub table
                List<DbModel> dbSubModels = dbManager.selector(Word.class).
                        where("unitId", "=", dbModel.getString("unitId")).expr(filterClause).
                        groupBy("lessonName").
                        select("lessonName", "count(lessonName) as count", "avg(sequence) as pxh").
                        orderBy("pxh", false).
                        findAll();
                // Lessons are grouped by name and ordered by the average sequence of their rows.
                if (dbSubModels != null) {
                    for (int j = 0; j < dbSubModels.size(); j++) {
                        DbModel dbSubModel = dbSubModels.get(j);
                        BookChild bookChild = new BookChild(j, dbSubModel.getString("lessonName"), "");
                        unitGroup.addChild(bookChild);
                        // Keeps unitIndex pointing at the shown lesson's unit after a rebuild
                        // triggered by a tab switch.
                        if (StringUtils.isEqual(bookChild.getTitle(), catalogTitle.getText().toString())) {
                            unitIndex = dbModel.getInt("unitId", 0) + 1;
                        }
                    }
                }

                list.add(unitGroup);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The popup and its views are built once; the adapter and listeners are rebuilt only when
     * catalogDirty is set. Each of the three selection paths dismisses the popup, sets the title
     * and unitIndex, stops playback, reloads rows and marks the chosen entry.
     */
    private void showCatalogPopup() {
        if (catalogPopup == null) {
            View catalogSelectView = LayoutInflater.from(this).inflate(R.layout.popupwindow_expand_menu, null);
            // Focusable, so touches and the back key go to the popup while it is shown.
            catalogPopup = new PopupWindow(catalogSelectView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            catalogPopup.setTouchable(true);
            catalogPopup.setOutsideTouchable(true);
            // A background drawable is set because PopupWindow needs one on older platform
            // versions before outside touches dismiss it.
            catalogPopup.setBackgroundDrawable(new BitmapDrawable());
            catalogList = (ExpandableListView) catalogSelectView.findViewById(R.id.lv_menu);

            //点击遮罩层隐藏
            RelativeLayout shadow = (RelativeLayout) catalogSelectView.findViewById(R.id.rl_menu_shadow);
            shadow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    catalogPopup.dismiss();
                }
            });

            catalogPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    catalogMenu.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_back));
                    catalogTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
                }
            });
        }

        if (catalogDirty) {
            final ArrayList<BookGroup> list = buildCatalogItems();

            final ChecklistAdapter catalogAdapter = new ChecklistAdapter(this, list);
            // Checking a group resets the title to the all-units text, so reloadWords reads the
            // whole group: all rows, the error set, or the unit given by unitIndex - 1.
            catalogAdapter.setOnChildCheckedListener(new ChecklistAdapter.OnChildCheckedListener() {
                @Override
                public void onChecked(int groupPosition, int childPosition) {
                    catalogPopup.dismiss();
                    catalogTitle.setText(getString(R.string.all_unit));
                    unitIndex = groupUnitIndexes.get(groupPosition);
                    stopPlayback();
                    reloadWords();
                    catalogAdapter.setChecked(groupPosition, -1, true);
                }
            });
            catalogList.setAdapter(catalogAdapter);

            // A lesson title is neither empty, the all-units text, nor contains the unit word, so
            // reloadWords takes its lessonName branch.
            catalogList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    catalogPopup.dismiss();
                    // The title is set before reloadWords because that method picks unit or lesson
                    // rows from the title text.
                    catalogTitle.setText(list.get(groupPosition).getChild(childPosition).getTitle());
                    unitIndex = groupUnitIndexes.get(groupPosition);
                    stopPlayback();
                    reloadWords();
                    catalogAdapter.setChecked(groupPosition, childPosition, true);
                    return false;
                }
            });

            // 没有子项的分组直接选中
            catalogList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                // Returning false leaves expand and collapse to the list; only groups without
                // children are selected here.
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Empty unit groups and both fixed groups fall here; a unit title contains the
                    // unit word, so reloadWords loads the whole unit.
                    if (list.get(groupPosition).getChildCount() < 1) {
                        catalogPopup.dismiss();
                        catalogTitle.setText(list.get(groupPosition).getTitle());
                        unitIndex = groupUnitIndexes.get(groupPosition);
                        stopPlayback();
                        reloadWords();
                        catalogAdapter.setChecked(groupPosition, -1, true);
                    }
                    return false;
                }
            });
        }
        // Cleared after every show, so the same adapter is reused until a tab change marks it
        // dirty.
        catalogDirty = false;
        // Android 7.0系统解决PopupWindow兼容性

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            // On API 24 only, the popup is placed by absolute window position: x 0 and y equal to
            // the menu's top plus its height, which puts it just under the menu bar.
            int[] location = new int[2];
            catalogMenu.getLocationInWindow(location);
            catalogPopup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, location[1] + catalogMenu.getHeight());
        } else {
            catalogPopup.showAsDropDown(catalogMenu);
        }
    }

    /**
     * The view, listeners and dismiss handling are set up once on first show and reused by later
     * shows.
     */
    private void showSetPopup() {
        if (setPopup == null) {
            View setView = LayoutInflater.from(this).inflate(R.layout.popupwindow_set, null);
            setPopup = new PopupWindow(setView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            setPopup.setTouchable(true);
            //设置设置菜单点击外部可消失
            setPopup.setOutsideTouchable(true);
            //设置设置菜单可以点击
            setPopup.setBackgroundDrawable(new BitmapDrawable());

            // Wires the seek bars and order buttons once for the life of the popup.
            setupSettingsView(setView);
            setPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setMenu.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_back));
                    menuSetTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
                }
            });

            //点击遮罩层隐藏
            RelativeLayout shadow = (RelativeLayout) setView.findViewById(R.id.rl_menu_shadow);
            shadow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPopup.dismiss();
                }
            });
        }
        // Android 7.0系统解决PopupWindow兼容性

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            int[] location = new int[2];
            setMenu.getLocationInWindow(location);
            setPopup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, location[1] + setMenu.getHeight());
        } else {
            setPopup.showAsDropDown(setMenu);
        }
    }

    /**
     * The interval bar's progress p means p + 1 seconds, so the stored default 2 shows "3秒"; the
     * repeat bar's progress p means p + 1 readings.
     */
    private void setupSettingsView(View setView) {

        setView.findViewById(R.id.content_ll).setVisibility(View.GONE);

        //间隔时间
        final TextView spanView = (TextView) setView.findViewById(R.id.spanTv);
        spanView.setText(PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2) + 1 + "秒");
        SeekBar spanSeekBar = (SeekBar) setView.findViewById(R.id.span_seekBar);
        // Setting progress here also fires onProgressChanged once the listener below is attached,
        // but the listener is attached after this call.
        spanSeekBar.setProgress(PrefsUtil.getInt(getApplicationContext(), "Word_Read_Time_Span", 2));
        spanSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                spanView.setText(progress + 1 + "秒");
                // Every change is written at once, so the stored value matches the last progress
                // reached while dragging.
                PrefsUtil.putInt2(getApplicationContext(), "Word_Read_Time_Span", progress);
                // The service delay changes immediately, which affects the run in progress.
                playService.setPauseDelay((progress + 1) * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //播放录音重复次数控制条
        final TextView repetNumView = (TextView) setView.findViewById(R.id.repetTv);
        repetNumView.setText(repeatCount + 1 + "次");
        SeekBar repetSeekBar = (SeekBar) setView.findViewById(R.id.repet_seekBar);
        repetSeekBar.setProgress(repeatCount);
        repetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                repetNumView.setText(progress + 1 + "次");
                // Saved and copied into repeatCount, which takes effect at the next startPlayback.
                PrefsUtil.putInt2(getApplicationContext(), "Word_Read_Repet_Num", progress);
                repeatCount = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //选择听写顺序
        SegmentedGroup orderGroup = (SegmentedGroup) setView.findViewById(R.id.order_sg);
        ((RadioButton) orderGroup.getChildAt(PrefsUtil.getInt(getApplicationContext(), "Word_Voice_Order_Kind", 0))).setChecked(true);
        // The stored index selects the initial button, so it must be a valid child position of the
        // order group.
        orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The chosen position is saved and copied to the activity field; it applies at the
                // next press of the play button.
                int orderKind = group.indexOfChild(group.findViewById(checkedId));
                PrefsUtil.putInt2(getApplicationContext(), "Word_Voice_Order_Kind", orderKind);
                CNWordActivity.this.orderKind = orderKind;
            }
        });
    }

    /**
     * Results for all rows and the error set come back ordered by index, unit and lesson results
     * by sequence; on a query exception items stays null and the adapter shows no rows.
     */
    private void reloadWords() {
        List<Word> items = null;
        try {
            // unitIndex picks the rows. 0 is every word of the book, 1 is the error set, and any n
            // of 2 or more reads unitId n - 1, so 3 reads unit 2. The catalog groups map to the same
            // numbering through groupUnitIndexes.
            switch (unitIndex) {
                case 0://全部
                    items = dbManager.selector(Word.class).where("bookId", "=", bookId).expr(filterClause).orderBy("index").findAll();
                    break;
                case 1://错题集
                    items = dbManager.selector(Word.class).where("bookId", "=", bookId).and("errorFlag", "=", 1).expr(filterClause).orderBy("index").findAll();
                    break;
                default:
                    // For unitIndex 2 or more the title decides the query: empty, the all-units
                    // text, or any text containing the unit word loads the whole unit; any other
                    // text is treated as a lesson name.
                    if (StringUtils.isEmpty(catalogTitle.getText()) || StringUtils.isEqual(catalogTitle.getText().toString(), getString(R.string.all_unit))
                            || StringUtils.contains(catalogTitle.getText().toString(), "单元")) {
                        items = dbManager.selector(Word.class).
                                where("bookId", "=", bookId).
                                and("unitId", "=", unitIndex - 1).
                                expr(filterClause).
                                orderBy("sequence").findAll();
                        // Rewrites the title to the unit name, so unitIndex 3 shows unit 2 and
                        // later calls keep taking the unit branch.
                        catalogTitle.setText("第" + (unitIndex - 1) + "单元");
                    } else {
                        items = dbManager.selector(Word.class).
                                where("bookId", "=", bookId).
                                and("lessonName", "=", catalogTitle.getText()).
                                expr(filterClause).
                                orderBy("sequence").
                                findAll();
                    }
                    break;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Replacing the rows also clears the highlighted position.
        wordAdapter.setItems(items);
    }

    /**
     * Holds the rows of the latest reloadWords; check marks live on the Word objects, so a reload
     * replaces them with the new rows' states.
     */
    private class WordListAdapter extends BaseAdapter {

        /**
         * Position of the highlighted row, -1 for none; compared against each position while
         * binding rows.
         */
        private int selectedIndex = -1;
        private LayoutInflater inflater;
        private List<Word> items;

        public WordListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Requires setItems to have supplied a non-null list, since the ArrayList constructor
         * throws on null; the copy holds the same Word objects, so positions and indexOf results
         * match the rows.
         */
        public List<BaseItem> getItemsCopy() {
            return new ArrayList<>(items);
        }

        /**
         * Checked rows in list order, the base that the play button may shuffle.
         */
        public List<BaseItem> getCheckedItems() {
            List<BaseItem> result = new ArrayList<>();
            for (Word item : items) {
                if (item.isChecked()) {
                    result.add(item);
                }
            }
            return result;
        }

        /**
         * Collects each checked row's index value as a string for the test activity's
         * wordIndexList extra.
         */
        public String[] getCheckedIndexes() {
            ArrayList<String> indexes = new ArrayList<String>();
            for (Word item : items) {
                if (item.isChecked()) {
                    indexes.add(item.getIndex());
                }
            }
            return indexes.toArray(new String[indexes.size()]);
        }

        public int getCheckedCount() {
            int size = 0;
            for (Word item : items) {
                if (item.isChecked()) {
                    size++;
                }
            }
            return size;
        }

        //全选或全不选
        public void toggleAllChecked() {
            // Checks all unless every row is already checked; an empty list counts as all checked,
            // so it stays empty and the button shows 0. Example: 3 of 5 checked becomes 5 checked
            // and the button reads 5.
            boolean checked = (getCheckedCount() != getCount());
            for (Word item : items) {
                item.setChecked(checked);
            }
            if (checked && getCount() != getCheckedCount()) {
                ToastUtil.showShortToastText(getApplicationContext(), "list item error");
            }
            // Button text shows how many rows are now checked.
            selectAllButton.setText(checked ? ("全选(" + getCount() + ")") : "全选(0)");
            notifyDataSetInvalidated();
        }

        public void setItems(List<Word> items) {
            this.items = items;
            selectedIndex = -1;
            // The button starts at the full row count of the new list.
            selectAllButton.setText("全选(" + getCount() + ")");
            notifyDataSetInvalidated();
        }

        public void setSelectedIndex(int index, boolean highlight) {
            this.selectedIndex = index;
            // Without highlight only the index changes and no row is redrawn until the next
            // refresh.
            if (highlight) {
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }


        public BaseItem getSelectedItem() {
            if (items == null || items.size() < 1) {
                return null;
            }

            // Falls back to the first row when nothing valid is selected; returns null only for an
            // empty list.
            int index = selectedIndex >= 0 && selectedIndex < getCount() ? selectedIndex : 0;
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? 0 : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // New row views get a holder on first inflation; recycled views reuse theirs.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wordcn_listitem, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) convertView.getTag();

                // Every bind sets the shared cached typeface.
                holder.pinyinView.setTypeface(getTypeface());
                holder.pinyinView.setText(items.get(position).getPinyin1());
                holder.characterView.setText(items.get(position).getCharacter1());
                holder.characterView.getPaint().setFakeBoldText(true);
                // The word and sentence prefixes appear only when the field has text; otherwise
                // the view is blanked so recycled rows show nothing stale.
                holder.wordView.setText(StringUtils.isEmpty(items.get(position).getWord1()) ? "" : "[词] " + items.get(position).getWord1());
                holder.sentenceView.setText(StringUtils.isEmpty(items.get(position).getSentence1()) ? "" : "[句] " + items.get(position).getSentence1());
                holder.checkBox.setChecked(items.get(position).isChecked());
                // The background is set on both branches so a recycled row never keeps an earlier
                // highlight.
                if (position == selectedIndex) {
                    LogUtil.debug("WordPlayService", "position " + selectedIndex);
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.orange_light1));
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
                // The listener is replaced on every bind because a recycled row's position
                // changes.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the new state to the row's Word and updates the button count; no
                        // redraw is needed since the checkbox already shows the state.
                        items.get(position).setChecked(((CheckBox) v).isChecked());
                        selectAllButton.setText("全选(" + getCheckedCount() + ")");
                    }
                });
            }

            return convertView;
        }

        // 将listitem中的组件映射为Java对象，以后直接使用而无需每次都findViewById
        private class ViewHolder {

            public View itemView;
            public TextView pinyinView;
            public TextView characterView;
            public TextView wordView;
            public TextView sentenceView;
            public CheckBox checkBox;

            public ViewHolder(View itemView) {
                this.itemView = itemView;

                pinyinView = (TextView) itemView.findViewById(R.id.listview_item_left1);
                characterView = (TextView) itemView.findViewById(R.id.listview_item_left2);
                wordView = (TextView) itemView.findViewById(R.id.listview_item_right1);
                sentenceView = (TextView) itemView.findViewById(R.id.listview_item_right2);
                checkBox = (CheckBox) itemView.findViewById(R.id.listview_item_checkbox);
            }
        }
    }


}
