/*
 * Runs a sentence quiz: loads Sentence rows for one book from an xUtils database, shuffles them,
 * and shows one per page in a ViewPager whose swiping is turned off, so pages move only through
 * the next button or a delayed advance after a right answer. Each page's fragment reports back
 * through AnswerListener: onControlClicked handles next and replay, while onAnswered plays a right
 * or wrong effect, counts errors and, on the last question, shows a score dialog. The fields
 * sentences, testMode and selectMode are shared state, and any change to testMode or selectMode is
 * followed by reloadPager, which queries again, rebuilds the adapter and resets errorCount. The
 * MediaPlayer holds the current sentence's clip, which showPage prepares before playing, and the
 * SoundPool holds the two answer effects; onDestroy releases both.
 */
package com.pelvivia.xy.main.word;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.activity.BaseActivity;
import com.pelvivia.xy.main.bean.Sentence;
import com.pelvivia.xy.main.curl.MyJazzyViewPager;
import com.pelvivia.xy.main.dropdownmenu.DropDownMenu;
import com.pelvivia.xy.main.dropdownmenu.OnMenuSelectedListener;
import com.pelvivia.xy.main.util.BadgeView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 句子测试活动
 */

public class SentenceTestActivity extends BaseActivity implements
        SentenceTestFragment.AnswerListener {
    private static final String LOG_TAG = "SentenceActivity";
    private MediaPlayer mediaPlayer;
    /**
     * Posts the one-second auto-advance after a right answer; onDestroy clears its queue so a
     * pending advance never runs after the activity is torn down.
     */
    private final Handler advanceHandler = new Handler();
    private List<Sentence> sentences;
    private TextView progressTip;
    private MyJazzyViewPager pager;
    private TestPagerAdapter pagerAdapter;

    /**
     * Quiz mode 0 to 3, equal to the row picked in the drop-down menu; every new fragment receives
     * it, and mode 3 also limits the query to sentences with a non-empty answer.
     */
    private int testMode = 0;
    /**
     * Chooses the sentence set: 0 is the whole book, 1 only rows with errorFlag 1, and any other
     * value the unit given by unitId; it starts from the "unitIndex" extra.
     */
    private int selectMode = 0;//默认，后续选择
    private int unitId = 1;
    /**
     * Wrong answers in the current pass, counted only when the fragment passes countError;
     * reloadPager sets it back to 0.
     */
    private int errorCount = 0;
    private DropDownMenu menu;
    private Button errorButton;
    private BadgeView badgeView;
    private DbManager dbManager;
    private SoundPool soundPool = null;
    /**
     * Maps key 1 (right) and key 2 (wrong) to the ids SoundPool.load returned, so callers pass the
     * key rather than the pool id.
     */
    private HashMap<Integer, Integer> soundIds = new HashMap<>();

    private int bookId;
    private String bookPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_word_test);
        // Values from the launching intent; bookId falls back to 5, unitId to 1 and selectMode to
        // 0 when an extra is absent.
        bookId = getIntent().getIntExtra("bookId", 5);
        bookPath = getIntent().getStringExtra("bookLocalPathFlag");
        unitId = getIntent().getIntExtra("unitId", 1);
        selectMode = getIntent().getIntExtra("unitIndex", 0);
        String unitTittle = getIntent().getStringExtra("unitTittle");
        TextView unitTv = (TextView) findViewById(R.id.tv_left);
        unitTv.setText(unitTittle);
        // The player must exist before initViewPager, whose showPage call prepares and may start
        // audio right away.
        mediaPlayer = new MediaPlayer();
        // Loading runs before the views are set up because initViews and initViewPager read
        // sentences.size() for the progress text and the page count.
        loadSentences();

        initViews();
        initViewPager(0);
        initSoundPool();
    }

    /**
     * Opens the database for bookPath and bookId on first use and caches it, so later calls return
     * the same manager without reading those fields again.
     */
    public DbManager getDbManager() throws DbException {
        if (dbManager == null) {
            dbManager = x.getDb(MyApplication.getInstance().getDaoConfig(bookPath, bookId));
        }
        return dbManager;
    }

    private void initSoundPool() {
        // API 21 and later build the pool with music-stream attributes; older versions use the
        // plain constructor. Both paths allow two sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入音频数量
            builder.setMaxStreams(2);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            /**
             * 第一个参数：int maxStreams：SoundPool对象的最大并发流数
             * 第二个参数：int streamType：AudioManager中描述的音频流类型
             *第三个参数：int srcQuality：采样率转换器的质量。目前没有效果。使用0作为默认值。
             */
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
        }
        // SoundPool loads asynchronously, so an effect requested before its load finishes may play
        // no sound.
        soundIds.put(1, soundPool.load(this, R.raw.answer_right, 1));
        soundIds.put(2, soundPool.load(this, R.raw.answer_error, 1));
    }

    /**
     * Plays at full volume on both channels, priority 0, no loop and normal rate. Any exception is
     * caught and ignored, so an unknown key, which unboxes a null id, only produces silence.
     */
    private void playSoundEffect(int soundId) {
        try {
            soundPool.play(soundIds.get(soundId), 1, 1, 0, 0, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Picks one of six queries from selectMode and testMode. Each query requires the bookId and a
     * non-empty similarOptions; testMode 3 also needs a non-empty answer, selectMode 1 adds
     * errorFlag 1, and the unit case adds unitId and orders by sequence rather than index.
     */
    private void loadSentences() {
        try {
            switch (selectMode) {
                case 0:
                    if (testMode != 3) {
                        sentences = getDbManager().selector(Sentence.class)
                                .where("bookId", "=", bookId)
                                .and("similarOptions", "<>", "")
                                .orderBy("index").findAll();
                    } else {
                        sentences = getDbManager().selector(Sentence.class)
                                .where("bookId", "=", bookId)
                                .and("similarOptions", "<>", "")
                                .and("answer", "<>", "")
                                .orderBy("index").findAll();
                    }
                    break;
                case 1:
                    if (testMode != 3) {
                        sentences = getDbManager().selector(Sentence.class)
                                .where("bookId", "=", bookId)
                                .and("similarOptions", "<>", "")
                                .and("errorFlag", "=", 1)
                                .orderBy("index").findAll();
                    } else {
                        sentences = getDbManager().selector(Sentence.class)
                                .where("bookId", "=", bookId)
                                .and("similarOptions", "<>", "")
                                .and("answer", "<>", "")
                                .and("errorFlag", "=", 1)
                                .orderBy("index").findAll();
                    }
                    break;
                default:
                    if (testMode != 3) {
                        sentences = getDbManager().selector(Sentence.class)
                                .where("bookId", "=", bookId)
                                .and("similarOptions", "<>", "")
                                .and("unitId", "=", unitId)
                                .orderBy("sequence").findAll();
                    } else {
                        sentences = getDbManager().selector(Sentence.class)
                                .where("bookId", "=", bookId)
                                .and("similarOptions", "<>", "")
                                .and("answer", "<>", "")
                                .and("unitId", "=", unitId)
                                .orderBy("sequence").findAll();
                    }
                    break;
            }
            // An empty result switches to the whole book: for example, a unit with no sentence
            // that has similarOptions falls back to every such sentence in the book, and the title
            // shows the all-units label instead of the unit name.
            if (sentences.size() < 1) {
                selectMode = 0;
                if (testMode != 3) {
                    sentences = getDbManager().selector(Sentence.class)
                            .where("bookId", "=", bookId)
                            .and("similarOptions", "<>", "")
                            .orderBy("index").findAll();
                } else {
                    sentences = getDbManager().selector(Sentence.class)
                            .where("bookId", "=", bookId)
                            .and("similarOptions", "<>", "")
                            .and("answer", "<>", "")
                            .orderBy("index").findAll();
                }
                TextView unitTv = (TextView) findViewById(R.id.tv_left);
                unitTv.setText(getString(R.string.all_unit));
            }
            // Shuffled in place, so each load presents a fresh order; page position n always maps
            // to entry n of this shuffled list.
            Collections.shuffle(sentences);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for error sentences before changing anything: with none it shows a toast and returns,
     * leaving the current pass untouched; otherwise it switches to selectMode 1, relabels the
     * title and reloads. The check has no answer condition, so in mode 3 the reload can still come
     * back empty and take the whole-book fallback.
     */
    private void retryErrorQuestions() {
        try {
            List<Sentence> errorSentences = getDbManager().selector(Sentence.class)
                    .where("bookId", "=", bookId)
                    .and("similarOptions", "<>", "")
                    .and("errorFlag", "=", 1)
                    .orderBy("index").findAll();
            if (errorSentences.size() < 1) {
                ToastUtil.showShortToastText(getApplicationContext(), "你太棒了，当前没有错题~");
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        selectMode = 1;
        TextView unitTv = (TextView) findViewById(R.id.tv_left);
        unitTv.setText(getString(R.string.all_error_ques));
        reloadPager();
    }

    /**
     * A new adapter is built each time because TestPagerAdapter fixes its page count in the
     * constructor; the current item is then shown directly, since setting an adapter does not fire
     * onPageSelected.
     */
    private void reloadPager() {
        loadSentences();
        if (sentences != null)
            progressTip.setText("1/" + sentences.size());
        pagerAdapter = new TestPagerAdapter(getSupportFragmentManager(), sentences.size());
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        errorCount = 0;
        showPage(pager.getCurrentItem());
    }

    /**
     * Counts rows with errorFlag 1 and shows the number on the error button, hiding the badge at
     * 0. The count query has no bookId condition, so it spans every book stored in this database.
     */
    private void updateErrorBadge() {
        try {
            List<DbModel> errorList = getDbManager().selector(Sentence.class)
                    .select("count(*) as count")
                    .where("errorFlag", "=", 1)
                    .findAll();
            if (errorList != null && errorList.get(0).getInt("count", 0) > 0) {
                badgeView.setBadgeCount(errorList.get(0).getInt("count", 0));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 准备音频
     */
    private void prepareAudio(final int position) {
        // Positions past the end, or a null entry, leave the player as it was.
        if (position >= sentences.size()) return;
        if (sentences.get(position) == null) return;
        LogUtil.log("SentenceTest", "new MediaPlayer  " + sentences.get(position).getEnglish1());
        try {
            if (sentences.get(position).getAudioE() != null) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    // The clip bytes are copied to a temporary file and handed to the player by
                    // file descriptor; stop and reset first return the player to the idle state
                    // that setDataSource requires.
                    File file = File.createTempFile("hvreaderbbvoice", null);

                    FileUtil.writeStreamToFile(new ByteArrayInputStream(sentences.get(position).getAudioE()), file);
                    FileInputStream fis = new FileInputStream(file);
                    mediaPlayer.setDataSource(fis.getFD());
                    // prepare is synchronous, so the clip is ready before the stream is closed and
                    // the temporary file is deleted.
                    mediaPlayer.prepare();
                    fis.close();
                    file.delete();
                }
            } else if (mediaPlayer != null) {
                // A sentence without audio leaves no earlier sentence's clip to play.
                mediaPlayer.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音频
     */
    private void playAudio() {
        // Marks the current page's sound icon as playing, starts the clip, and resets the icon
        // when playback ends.
        if (mediaPlayer != null) {
            // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already
            // attached at that position, so this fetches the visible page's fragment instead of
            // building a new one.
            SentenceTestFragment fragment = (SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
            fragment.updateSoundIcon(false);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The position is read again at completion, so if the page changed during
                    // playback the newly shown page's icon is the one reset.
                    SentenceTestFragment fragment = (SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                    fragment.updateSoundIcon(true);
                }
            });
        }
    }


    /**
     * Prepares audio for the given position but reads the mode from the current item; every caller
     * passes the current item, so both refer to the same page. In mode 1 the clip waits until the
     * sound icon is tapped.
     */
    private void showPage(int pagePosition) {
        prepareAudio(pagePosition);
        SentenceTestFragment fragment = (SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        if (fragment.getTestMode() != 1) {//模式1以外直接播放音频
            playAudio();
        }
    }

    /**
     * Swiping is disabled, so only setCurrentItem moves pages, and an offscreen limit of 1 keeps
     * one neighbour on each side alive. Page 0 is shown directly because onPageSelected does not
     * fire for the initial page.
     */
    private void initViewPager(int pagePosition) {
        pager = (MyJazzyViewPager) findViewById(R.id.word_test_viewpager);
        pager.setTransitionEffect(MyJazzyViewPager.TransitionEffect.Standard);

        pagerAdapter = new TestPagerAdapter(getSupportFragmentManager(), sentences.size());
        pager.setAdapter(pagerAdapter);
        showPage(pagePosition);

        pager.setPageMargin(0);
        pager.setOffscreenPageLimit(1);
        pager.setPagingEnabled(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Updates the "n/total" text, prepares and possibly plays the new page's clip, and
                // hides the view with id next_btn.
                if (sentences != null) {
                    progressTip.setText((position + 1) + "/" + sentences.size());
                    showPage(position);
                    findViewById(R.id.next_btn).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onResume() {
        LogUtil.log("PageActivity0", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.log("PageActivity0", "onPause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStop() {
        LogUtil.log("PageActivity0", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.log("PageActivity0", "onDestroy");
        // Both players are released here, so no sound calls may follow onDestroy; a pending
        // advance is dropped first.
        advanceHandler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Page count is fixed at construction, and each page's fragment receives only the sentence's
     * index value and the testMode in force when the page is created.
     */
    public class TestPagerAdapter extends FragmentStatePagerAdapter {
        private final int count;

        public TestPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            return SentenceTestFragment.newInstance(sentences.get(position).getIndex(), testMode);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Returns RESULT_OK to the caller; the intent only carries the result back and starts nothing.
     */
    private void finishWithResult() {
        Intent intent = new Intent(this, WordActivity.class);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Wires the back arrow to finish, the error button to the error retry and the badge to the
     * error button, then fills the badge and builds the menu.
     */
    private void initViews() {
        progressTip = (TextView) findViewById(R.id.progressTipTv);
        if (sentences != null)
            progressTip.setText("1/" + sentences.size());
        View leftIv = findViewById(R.id.iv_left);
        leftIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        errorButton = (Button) findViewById(R.id.iv_error);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorQuestions();
            }
        });
        badgeView = new BadgeView(this);
        badgeView.setTargetView(errorButton);
        badgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        updateErrorBadge();
        initMenu();
    }

    /**
     * One menu column with four rows, where the row index becomes testMode. The title colour is
     * set twice and the later blue_light value is the one that stays.
     */
    private void initMenu() {
        menu = (DropDownMenu) findViewById(R.id.menu);
        menu.setMenuCount(1);
        menu.setShowCount(7);
        menu.setShowCheck(true);
        menu.setCheckIcon(R.drawable.ico_make);
        List<String[]> menuItems = new ArrayList<>();
        String[] testList = new String[]{
                getString(R.string.test_mode_0),
                getString(R.string.test_mode_1_1),
                getString(R.string.test_mode_2_1),
                getString(R.string.test_mode_3_1)
        };
        menuItems.add(testList);
        menu.setMenuItems(menuItems);
        menu.setMenuSelectedListener(new OnMenuSelectedListener() {
            @Override
            public void onSelected(View view, final int row, int column) {
                Log.i("MainActivity", "select " + column + " column and " + row + " row");
                // Choosing the current mode again does nothing. From the fifth question on
                // (current item above 3), a dialog confirms abandoning the pass, and declining
                // puts the menu selection back on the current testMode.
                if (column == 0) {
                    if (testMode == row) return;
                    if (pager.getCurrentItem() > 3) {
                        new MaterialDialog.Builder(SentenceTestActivity.this)
                                .title("提示")
                                .content("您确定要中断本次测试，更换测试模式重新开始吗？")
                                .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                                .positiveText("确定")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        testMode = row;
                                        reloadPager();
                                    }
                                })
                                .negativeText("继续本次测试")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        menu.selectItem(0, testMode);
                                    }
                                })
                                .cancelable(false)
                                .show();
                    } else {
                        testMode = row;
                        reloadPager();
                    }
                }
            }
        });
        menu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
        menu.setMenuListTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
        menu.setMenuTextHotColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
        menu.setMenuItemHotBackColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
        menu.setMenuBackColor(ContextCompat.getColor(getApplicationContext(), R.color.menu_back));
        menu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_light));
    }

    /**
     * 答题界面功能控制
     *
     * @param control 被点击控件的id
     */
    @Override
    public void onControlClicked(int control) {
        // Next on the last page only shows a toast; otherwise the current fragment's clicks are
        // disabled before moving, so it takes no further answers while the page changes.
        switch (control) {
            case R.id.next_btn:
                if (pager.getCurrentItem() == sentences.size() - 1) {
                    ToastUtil.showShortToastText(getApplicationContext(), "已经是最后一题了~");
                } else {
                    ((SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem()))
                            .setClickEnabled(false);
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                break;
            case R.id.spell_sound_iv:
            case R.id.sound_iv:
                playAudio();
                break;
            default:
                break;
        }
    }

    /**
     * 答题统计和错误处理
     */
    @Override
    public void onAnswered(boolean right, boolean countError, boolean refreshError) {
        // 播放答题提示音
        playSoundEffect(right ? 1 : 2);

        // A wrong answer counts only when countError is set; in mode 3 the clip replays so the
        // learner can hear it again.
        if (!right) {
            if (countError) errorCount++;

            // 模式3下回答错误时重新播放音频
            SentenceTestFragment fragment =
                    (SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
            if (fragment.getTestMode() == 3) {
                playAudio();
            }
        }
        // 最后一题
        if (pager.getCurrentItem() == sentences.size() - 1) {
            ((SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem())).setNextVisible(false);
            // Score is the share answered right, truncated: 10 questions with 3 errors gives 7/10
            // × 100 = 70, titled "继续加油喔~" because it is below 80; 3 questions with 1 error gives
            // 66.66, shown as 66.
            int percent = (int) (((float) (sentences.size() - errorCount) / (float) sentences.size()) * 100);
            // A perfect pass offers the next mode in a cycle, 0→1→2→3→0; in error-retry mode there
            // is nothing left to test, so it finishes instead. A pass with errors offers the error
            // retry.
            if (errorCount == 0) {
                new MaterialDialog.Builder(this)
                        .title("太棒了~ " + percent + "分")
                        .content("本次测试共：" + sentences.size() + "道题，\n错误：" + errorCount + "道")
                        .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                        .positiveText("换种测试")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (selectMode == 1 && errorCount == 0) {
                                    ToastUtil.showShortToastText(getApplicationContext(), "已无错题可测试，请重新选择测试内容~");
                                    finishWithResult();
                                } else {
                                    menu.selectItem(0, (testMode + 1) % 4);
                                    testMode = (testMode + 1) % 4;
                                    reloadPager();
                                }
                            }
                        })
                        .negativeText("退出")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finishWithResult();
                            }
                        })
                        .cancelable(false)
                        .show();
            } else {
                new MaterialDialog.Builder(this)
                        .title((percent >= 80 ? "恭喜您~ " : "继续加油喔~ ") + percent + "分")
                        .content("本次测试共：" + sentences.size() + "道题，\n错误：" + errorCount + "道")
                        .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                        .positiveText("错题重做")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                retryErrorQuestions();
                            }
                        })
                        .negativeText("退出")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finishWithResult();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        } else {
            // Only a right answer on a non-last page advances on its own, after 1000 ms with
            // clicks disabled; a wrong answer stays on the page.
            if (right) {
                ((SentenceTestFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem())).setClickEnabled(false);
                advanceHandler.postDelayed(new Runnable() {
                    public void run() {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }
                }, 1000);// 延时1秒
            }
        }
        // The badge is queried again only when the fragment says the error flags changed.
        if (refreshError) updateErrorBadge();
    }
}
