/*
 * A word quiz screen loads one book's words from a local xUtils database, shuffles them and shows
 * each as a WordTestFragment page in a pager the user cannot swipe. onCreate reads the intent
 * extras and then calls loadTestList, initViews, initViewPager and initSoundPool in that order,
 * because each step relies on state set by the one before it. Fragments report back through
 * onButtonClick and onAnswered; onAnswered plays a right or wrong tone, counts first-attempt
 * errors, moves on after a correct answer and shows a score dialog on the last page. Changing the
 * mode from the drop-down menu, or starting an error review, goes through refreshTest, which
 * reloads testItems, resets errorCount and replaces the adapter.
 */
package com.pelvivia.xy.main.word;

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
import com.pelvivia.xy.main.bean.EnglishWord;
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

public class WordTestActivity extends BaseActivity implements WordTestFragment.OnTestListener {
    private static final String TAG = "WordActivity";

    /**
     * Selects which database getDb opens, and every query in loadTestList and startErrorReview
     * filters on it.
     */
    private int bookId;
    private String bookLocalPath;
    /**
     * Opened lazily by getDb on first use and reused after that.
     */
    private DbManager db;

    private MyJazzyViewPager viewPager;
    private TestPagerAdapter pagerAdapter;

    private TextView progressTipTv;

    private DropDownMenu dropDownMenu;
    /**
     * Row picked in the drop-down, from 0 to 3; getItem passes it to each new fragment, while
     * testMode decides which words are loaded.
     */
    private int menuModeIndex = 0;
    /**
     * Any value other than 0 or 1 takes the default branch in loadTestList, which loads only the
     * words of unitId.
     */
    private int testMode = 0;//0:新测试集，1错题集，2指定单元
    private int unitId = 1;//单元测试时指定单元
    private MediaPlayer mediaPlayer;
    /**
     * Carries the delayed auto-advance posted in onAnswered, so onDestroy can drop it.
     */
    private final Handler advanceHandler = new Handler();
    private List<EnglishWord> testItems;
    /**
     * Counts only first-attempt wrong answers in the current run; refreshTest sets it back to 0,
     * and it drives the score.
     */
    private int errorCount = 0;
    private Button errorButton;
    private BadgeView errorBadge;

    private SoundPool soundPool = null;
    /**
     * Maps key 1 (right tone) and key 2 (wrong tone) to the sample ids that SoundPool.load
     * returns; playSound looks these keys up.
     */
    private HashMap<Integer, Integer> soundIds = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_word_test);

        //get word book params
        Intent intent = getIntent();
        // Missing extras fall back to bookId 5, unitId 1 and testMode 0; the mode is read from the
        // "unitIndex" extra.
        bookId = intent.getIntExtra("bookId", 5);
        bookLocalPath = intent.getStringExtra("bookLocalPathFlag");
        unitId = intent.getIntExtra("unitId", 1);
        testMode = intent.getIntExtra("unitIndex", 0);
        ((TextView) findViewById(R.id.tv_left)).setText(intent.getStringExtra("unitTittle"));

        // Created before initViewPager, because showItem calls prepareAudio, which needs a player.
        mediaPlayer = new MediaPlayer();

        // Must run before initViews and initViewPager: both read testItems for the progress text
        // and the adapter size.
        loadTestList();

        initViews();

        // Also sets up progress handling, which relies on progressTipTv having been assigned in
        // initViews.
        initViewPager(0);

        //load sound pool;
        initSoundPool();
    }

    /**
     * Throws DbException, so each caller wraps its query in a try block and prints the trace on
     * failure.
     */
    public DbManager getDb() throws DbException {
        if (db == null) {
            db = x.getDb(MyApplication.getInstance().getDaoConfig(bookLocalPath, bookId));
        }
        return db;
    }

    /**
     * On API 21 and later, builds a pool limited to 2 streams with music-stream attributes; older
     * devices use the legacy constructor with the same stream count and type. Both tones load at
     * priority 1 under keys 1 and 2, and loading finishes in the background.
     */
    private void initSoundPool() {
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
            //参数2 Stream的类型
            // 参数3 声音质量
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
        }

        //为并发Steam加载音频
        soundIds.put(1, soundPool.load(this, R.raw.answer_right, 1));//正确提示音
        soundIds.put(2, soundPool.load(this, R.raw.answer_error, 1));//错误提示音
    }


    /**
     * Takes a soundIds key, not a SoundPool id, and plays it at full left and right volume with
     * priority 0, no loop and rate 1. An unknown key gives null, and the exception from unboxing
     * it is swallowed here.
     */
    private void playSound(int soundId) {
        try {
            soundPool.play(soundIds.get(soundId), 1, 1, 0, 0, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Picks the query from testMode, and every branch keeps only words whose similarOptions is not
     * an empty string. Mode 0 takes the whole book, mode 1 takes only words with errorFlag 1, and
     * any other mode takes one unit. The list is then always shuffled, so orderBy has no effect on
     * the order the user sees. On DbException, testItems keeps whatever it held before.
     */
    private void loadTestList() {
        try {
            switch (testMode) {
                case 0:
                    testItems = getDb().selector(EnglishWord.class).where("bookId", "=", bookId).
                            orderBy("index").and("similarOptions", "<>", "").findAll();
                    break;
                case 1:
                    testItems = getDb().selector(EnglishWord.class).where("bookId", "=", bookId).
                            and("similarOptions", "<>", "").and("errorFlag", "=", 1).orderBy("index").findAll();
                    break;
                default:
                    testItems = getDb().selector(EnglishWord.class).where("bookId", "=", bookId).
                            and("similarOptions", "<>", "").and("unitId", "=", unitId).
                            orderBy("sequence").findAll();
                    break;
            }
            // For example, in error mode with no flagged words the query returns nothing, so the
            // whole book is loaded, testMode becomes 0 and the header shows the all-units text.
            if (testItems.size() < 1) {//空的，重新测试全部
                testMode = 0;
                testItems = getDb().selector(EnglishWord.class).where("bookId", "=", bookId).
                        and("similarOptions", "<>", "").orderBy("index").findAll();
                ((TextView) findViewById(R.id.tv_left)).setText(getString(R.string.all_unit));
            }
            //数据乱序
            Collections.shuffle(testItems);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks first that this book has any error-flagged words: with none, it shows a toast and
     * leaves the running test alone. The local errorCount hides the field of the same name and
     * only serves this check. If the count query throws, the review still starts.
     */
    private void startErrorReview() {
        try {
            int errorCount = getDb().selector(EnglishWord.class).where("bookId", "=", bookId).
                    and("similarOptions", "<>", "").and("errorFlag", "=", 1).
                    orderBy("index").findAll().size();
            if (errorCount < 1) {
                ToastUtil.showShortToastText(getApplicationContext(), "你太棒了，当前没有错题~");
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // loadTestList may set this back to 0 if the error set turns out empty by then.
        testMode = 1;
        ((TextView) findViewById(R.id.tv_left)).setText(getString(R.string.all_error_ques));
        refreshTest();
    }

    /**
     * Used for both a mode change and an error review. A new adapter is needed because fragments
     * already built keep the menuModeIndex they were created with.
     */
    private void refreshTest() {
        //reload item
        loadTestList();

        //测试标题
        if (testItems != null)
            progressTipTv.setText("1/" + testItems.size());

        //重置adapter
        pagerAdapter = new TestPagerAdapter(getSupportFragmentManager(), testItems.size());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // Reset after the list is reloaded, so the next score covers only this new run.
        errorCount = 0;
        showItem(viewPager.getCurrentItem());
    }

    /**
     * Counts rows with errorFlag 1 across the whole table, with no bookId filter, and reads the
     * single count row. With a count above 0 the badge shows that number; otherwise it is hidden
     * but keeps its place in the layout.
     */
    private void updateErrorBadge() {
        try {
            List<DbModel> counts = getDb().selector(EnglishWord.class).
                    select("count(*) as count").where("errorFlag", "=", 1).findAll();
            if (counts != null && counts.get(0).getInt("count", 0) > 0) {

                errorBadge.setBadgeCount(counts.get(0).getInt("count", 0));
                errorBadge.setVisibility(View.VISIBLE);
            } else {
                errorBadge.setVisibility(View.INVISIBLE);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for an out-of-range position or a null item. The clip is stored as a byte
     * array, so it is written to a temp file whose descriptor is handed to the player and prepared
     * at once. The stream is closed and the file deleted only after prepare. stop and reset come
     * first so the player is idle again before a new data source is set.
     */
    private void prepareAudio(int position) {
        if (position >= testItems.size() || testItems.get(position) == null) return;
        LogUtil.log("WordTest", "new MediaPlayer  " + testItems.get(position).getEnglish1());
        try {//note byte[] 是8位=1byte，需要与bit 区分
            if (testItems.get(position).getAudioE() != null && mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                // A null suffix makes Java use ".tmp".
                File temp = File.createTempFile("hvreaderbbvoice", null);
                FileUtil.writeStreamToFile(new ByteArrayInputStream(testItems.get(position).getAudioE()), temp);
                FileInputStream fis = new FileInputStream(temp);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepare();
                fis.close();
                temp.delete();
            } else if (mediaPlayer != null) {
                // A word without audio leaves no earlier word's clip to play.
                mediaPlayer.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current page's sound icon with false before starting, and the completion listener
     * sets it with true. Both find the page with instantiateItem, which returns the fragment the
     * state adapter already holds for that position. The listener looks up the current item when
     * playback ends, not when it starts.
     */
    private void playAudio() {
        if (mediaPlayer != null) {
            ((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).updateSoundIcon(false);
            mediaPlayer.start();
            // 通过onCompletion()方法监听播放是否结束
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    WordTestFragment fragment = ((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem()));
                    fragment.updateSoundIcon(true);
                }
            });
        }
    }

    /**
     * Audio is prepared for the given position, but the mode is checked on the pager's current
     * item; the two match on every call in this class.
     */
    private void showItem(int position) {
        prepareAudio(position);
        // Audio plays on arrival except when the fragment's mode is 1 or 3. In mode 3 it plays
        // only after a wrong answer (see onAnswered).
        if (((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getTestMode() != 1 && ((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getTestMode() != 3) {
            playAudio();
        }
    }

    /**
     * Paging is turned off, so pages change only through setCurrentItem from the next button or
     * the auto-advance. The listener is attached after the first showItem, so the first page is
     * shown once and does not go through onPageSelected.
     */
    private void initViewPager(int startPosition) {
        viewPager = (MyJazzyViewPager) findViewById(R.id.word_test_viewpager);
        viewPager.setTransitionEffect(MyJazzyViewPager.TransitionEffect.Standard);
        pagerAdapter = new TestPagerAdapter(getSupportFragmentManager(), testItems.size());
        viewPager.setAdapter(pagerAdapter);
        showItem(startPosition);

        viewPager.setPageMargin(0);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPagingEnabled(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (testItems != null) {
                    // Shows a 1-based position: index 4 of 20 words displays "5/20".
                    progressTipTv.setText((position + 1) + "/" + testItems.size());
                    showItem(position);
                    // Hides the next button again on each new page, until the fragment shows it.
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
    protected void onStop() {
        LogUtil.log("PageActivity0", "onStop");
        super.onStop();
    }

    /**
     * super is not called, so no fragment or view state is stored; after the activity is
     * recreated, onCreate starts a fresh shuffled test from the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }

    @Override
    protected void onDestroy() {
        LogUtil.log("PageActivity0", "onDestroy");
        // Both players are released here because the activity owns them; a pending advance is
        // dropped first.
        advanceHandler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Page count is fixed when the adapter is built, so any change to the list needs a new
     * adapter, as refreshTest does.
     */
    public class TestPagerAdapter extends FragmentStatePagerAdapter {
        private final int pageCount;

        public TestPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            pageCount = size;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Passes the word's index, not its position, together with the mode at the time the
            // fragment is created.
            return WordTestFragment.newInstance(testItems.get(position).getIndex(), menuModeIndex);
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
     * Returns RESULT_OK to the caller and finishes, and onDestroy then releases both players.
     */
    private void backToWordList() {
        setResult(RESULT_OK, new Intent(WordTestActivity.this, WordActivity.class));
        finish();
    }

    private void initViews() {
        progressTipTv = (TextView) findViewById(R.id.progressTipTv);
        if (testItems != null)
            progressTipTv.setText("1/" + testItems.size());
        //返回单元菜单按钮
        View backUnitBtn = findViewById(R.id.iv_left);
        backUnitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWordList();
            }
        });

        //错误再现按钮
        errorButton = (Button) findViewById(R.id.iv_error);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startErrorReview();
            }
        });
        // The badge is attached to the top-right corner of the error button and filled from the
        // database right away.
        errorBadge = new BadgeView(this);
        errorBadge.setTargetView(errorButton);
        errorBadge.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        updateErrorBadge();

        // DropDownMenu
        initDropDownMenu();
    }

    /**
     * Builds one menu column with four mode rows. Picking the current row does nothing. From the
     * fifth question onward, for example current index 4, a dialog asks before the test is
     * restarted; cancelling it re-selects the old row so the menu matches the mode still in use.
     * Earlier in the test, the mode switches at once.
     */
    private void initDropDownMenu() {
        dropDownMenu = (DropDownMenu) findViewById(R.id.menu);

        int menuCount = 1, showCount = 7;
        List<String[]> itemList = new ArrayList<>();

        dropDownMenu.setMenuCount(menuCount);
        dropDownMenu.setShowCount(showCount);
        dropDownMenu.setShowCheck(true);
        dropDownMenu.setCheckIcon(R.drawable.ico_make);

        //text
        String[] texts = {getString(R.string.test_mode_0), getString(R.string.test_mode_1),
                getString(R.string.test_mode_2), getString(R.string.test_mode_3)};
        itemList.add(texts);

        dropDownMenu.setMenuItems(itemList);
        dropDownMenu.setMenuSelectedListener(new OnMenuSelectedListener() {
            @Override
            public void onSelected(View view, final int row, int column) {
                Log.i("MainActivity", "select " + column + " column and " + row + " row");
                if (column == 0) {
                    if (menuModeIndex == row)
                        return;
                    if (viewPager.getCurrentItem() > 3) {
                        new MaterialDialog.Builder(WordTestActivity.this).title("提示")
                                .content("您确定要中断本次测试，更换测试模式重新开始吗？")
                                .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                                .positiveText("确定").onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                menuModeIndex = row;
                                refreshTest();
                            }
                        }).negativeText("继续本次测试").onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dropDownMenu.selectItem(0,menuModeIndex);

                            }
                        }).cancelable(false).show();
                    } else {
                        menuModeIndex = row;
                        refreshTest();
                    }

                }
            }
        });
        dropDownMenu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
        dropDownMenu.setMenuListTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
        dropDownMenu.setMenuTextHotColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
        dropDownMenu.setMenuItemHotBackColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
        dropDownMenu.setMenuBackColor(ContextCompat.getColor(getApplicationContext(), R.color.menu_back));
        dropDownMenu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_light));

    }

    /**
     * Both sound icons replay the clip prepared for the current page. Next locks the current
     * fragment before moving, and on the last page only shows a toast. Other ids are ignored.
     */
    @Override
    public void onButtonClick(int btnId) {
        switch (btnId) {
            case R.id.sound_iv://音频
            case R.id.spell_sound_iv:
                playAudio();
                break;
            case R.id.next_btn://next
                if (viewPager.getCurrentItem() == testItems.size() - 1) {
                    ToastUtil.showShortToastText(getApplicationContext(), "已经是最后一题了~");
                } else {
                    LogUtil.log("WordTest", "2 next_btn");
                    ((WordTestFragment) pagerAdapter.instantiateItem(viewPager,
                            viewPager.getCurrentItem())).setInteractive(false);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                break;
        }
    }

    /**
     * errorCount grows only when firstAttempt is set. On the last question the score dialog replaces
     * navigation. Otherwise a correct answer moves on by itself after 1000 ms, while a wrong one
     * waits for the next button.
     */
    @Override
    public void onAnswered(boolean correct, boolean firstAttempt, boolean isNeedUpdateBadge) {
        //update
        playSound(correct ? 1 : 2);
        // Mode 3 plays the word audio only after a wrong answer; later attempts on the same
        // question play it again without being counted.
        if (!correct) {
            if (firstAttempt) {
                errorCount++;
            }
            if (((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getTestMode() == 3) {
                playAudio();
            }
        }
        // exam score calc
        if (viewPager.getCurrentItem() == testItems.size() - 1) {//last one
            ((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).setNextVisible(false);
            // Float division truncated to an int: 20 words with 3 errors give 17/20 × 100 = 85,
            // and 3 words with 1 error give 66.
            int score = (int) (((float) (testItems.size() - errorCount) / (float) testItems.size()) * 100);
            // With no errors the positive button moves to the next menu row with wraparound, so
            // row 3 becomes row 0. In error mode it returns to the word list instead, since the
            // errors are all cleared.
            if (errorCount == 0) {//满分
                new MaterialDialog.Builder(this).title("太棒了~ " + score + "分")
                        .content("本次测试共：" + testItems.size() + "道题，\n错误：" + errorCount + "道")
                        .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                        .positiveText("换种测试").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        //next test
                        if (testMode == 1 && errorCount == 0) {//错题已清完，返回
                            ToastUtil.showShortToastText(getApplicationContext(), "已无错题可测试，请重新选择测试内容~");
                            backToWordList();
                        } else {
                            dropDownMenu.selectItem(0,(menuModeIndex + 1) % 4);
                            menuModeIndex = (menuModeIndex + 1) % 4;
                            refreshTest();
                        }
                    }
                }).negativeText("退出").onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        //exit test
                        backToWordList();
                    }
                }).cancelable(false).show();
            } else {
                // A score of 80 or more picks the praising title. Redo runs startErrorReview,
                // which reads errorFlag from the database rather than this run's errorCount.
                new MaterialDialog.Builder(this).title((score >= 80 ? "恭喜您~ " : "继续加油喔~ ") + "" + score + "分")
                        .content("本次测试共：" + testItems.size() + "道题，\n错误：" + errorCount + "道")
                        .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                        .positiveText("错题重做").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        //do error test again
                        startErrorReview();
                    }
                }).negativeText("退出").onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        //exit test
                        backToWordList();
                    }
                }).cancelable(false).show();
            }

        } else if (correct) {
            LogUtil.log("WordTest", "1 isCorrect");
            ((WordTestFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).setInteractive(false);
            //延时自动切换到下一页,延时
            advanceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }, 1000);
        }
        // Refreshed only when the fragment asks for it, since the count needs a database query.
        if (isNeedUpdateBadge) {
            updateErrorBadge();
        }

    }

}
