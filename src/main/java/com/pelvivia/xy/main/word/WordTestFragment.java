/*
 * Shows one word-test question: English-to-Chinese choice, Chinese-to-English choice, listening
 * choice, or spelling, picked by the test mode argument. onCreate reads the word index and mode
 * from the arguments and loads the word and its shuffled options from the host WordTestActivity's
 * database. onCreateView then fills either the four-option layout or the spelling layout. Answers
 * go through selectAnswer or the custom keyboard's confirm key, and both end in recordResult,
 * which updates the word's stored error flag on the first attempt and reports to the host. The
 * host must implement OnTestListener, and it drives the sound icon, the "next" button and whether
 * input is accepted through the public setters.
 */
package com.pelvivia.xy.main.word;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.EnglishWord;
import com.pelvivia.xy.main.common.SpellKeyboardHelper;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.util.CrashHandler;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.xutils.ex.DbException;

/**
 * 英语单词选择题、识记单词
 */
public class WordTestFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * 宿主Activity实现的答题回调
     */
    OnTestListener listener;
    /**
     * 单词试题 索引号
     */
    private String wordIndex;
    /**
     * 测试类型
     */
    private int testMode = 0;
    /**
     * 在xuitls数据库中读取的英语单词实体
     */
    private EnglishWord currentWord;
    /**
     * 4个试题选项（含有一个正确选项）
     */
    private List<EnglishWord> options;
    /**
     * Option texts, containers and result icons are indexed 1 to 4 and map to positions 0 to 3 of
     * options, so ans1 always shows options.get(0).
     */
    private TextView ans1Tv;
    private TextView ans2Tv;
    private TextView ans3Tv;
    private TextView ans4Tv;
    private LinearLayout ans1Ll;
    private LinearLayout ans2Ll;
    private LinearLayout ans3Ll;
    private LinearLayout ans4Ll;
    /**
     * Reused by the spelling layout's click handler, and hidden in onCreateView when the word has
     * no English audio.
     */
    private ImageView soundIv;
    private ImageView ans1Iv;
    private ImageView ans2Iv;
    private ImageView ans3Iv;
    private ImageView ans4Iv;

    /**
     * Stays null if no word was loaded, which is why setNextVisible checks it.
     */
    private Button nextBtn;
    /**
     * Only the first choice tap is handled; selectAnswer ignores later taps once this is true.
     */
    private boolean answered = false;//是否已经回答了问题
    /**
     * Shared by the choice and spelling paths; once set, recordResult no longer writes the error
     * flag and reports later attempts as not first.
     */
    private boolean resultRecorded = false;//是否已记录过本题的首次作答结果（之后再作答时，不再更新该词的错误记录）
    /**
     * Checked by both onClick and the keyboard's onKey, so the host can freeze every input with
     * one call.
     */
    private boolean interactive = true;//当前题目是否可交互答题

    //拼写题
    private EditText wordEt;
    /**
     * Spelling views are bound only in mode 3, so they are null in the other modes.
     */
    private TextView chineseTv;
    private TextView voiceTv;
    private LinearLayout voiceLinear;
    private ImageView spellAnsIv;
    private ImageView spellSoundIv;
    private TextView wordTipTv;//试题提示 单词
    /**
     * Created once per fragment instance in initSpellKeyboard and kept so a later call only shows
     * the keyboard again.
     */
    private SpellKeyboardHelper keyboardHelper;
    private KeyboardView keyboardView;

    /**
     * 根据播放状态切换读音按钮图标
     */
    public void updateSoundIcon(boolean idle) {
        // Only visible icons are switched, so an icon hidden for a mode or for missing audio stays
        // as it is.
        if (soundIv != null && soundIv.getVisibility() == View.VISIBLE) {
            soundIv.setImageResource(idle ? R.drawable.voice : R.drawable.voice_play);
        }
        if (spellSoundIv != null && spellSoundIv.getVisibility() == View.VISIBLE) {
            spellSoundIv.setImageResource(idle ? R.drawable.voice : R.drawable.voice_play);
        }
    }
    /**
     * 设置“下一题”按钮的显示/隐藏
     */
    public void setNextVisible(boolean visible) {
        // Uses INVISIBLE rather than GONE so the layout keeps the button's space.
        if (nextBtn != null) {
            nextBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
    /**
     * 设置答题交互
     */
    public void setInteractive(boolean interactive) {
        // The keyboard helper is disabled too, because its keys bypass onClick.
        this.interactive = interactive;
        if (keyboardHelper != null) {
            keyboardHelper.setEnabled(interactive);
        }
    }

    /**
     * Lets the host tell which kind of question this page shows.
     */
    public int getTestMode() {
        return testMode;
    }


    /**
     * The keys used here must match the ones read back in onCreate.
     */
    public static WordTestFragment newInstance(String index, int testMode) {
        WordTestFragment fragment = new WordTestFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WORD_INDEX", index);
        bundle.putInt("TEST_MODE", testMode);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Reads the arguments and loads data before any view exists, so onCreateView can fill the
     * views from currentWord and options.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the mode falls back to 0 (English-to-Chinese choice) and the index to
        // an empty string.
        testMode = getArguments() != null ? getArguments().getInt("TEST_MODE") : 0;
        wordIndex = getArguments() != null ? getArguments().getString("WORD_INDEX") : "";
        loadWord();
    }


    /**
     * Fails at attach time if the host does not implement OnTestListener, rather than on the first
     * answer.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnTestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implementMyViewPageTouchListener");
        }
    }

    /**
     * 试题初始化，读取单词信息
     */
    private void loadWord() {
        //读取本地数据库中存储的单词（含4个选项的单词信息）
        try {
            // The host must be a WordTestActivity; findFirst returns null when no word has this
            // index.
            currentWord = ((WordTestActivity) getActivity()).getDb().selector(EnglishWord.class)
                    .where("index", "=", wordIndex).findFirst();//findFirst方法内部会对数量进行限制
            if (currentWord != null) {
                // Distractors come from the same book as the word, chosen by the index list the
                // word carries.
                options = ((WordTestActivity) getActivity()).getDb().selector(EnglishWord.class)
                        .where("bookId", "=", currentWord.getBookId())
                        .and("index", "in", currentWord.getSimilarOptionsArray())
                        .findAll();
                // The correct word is added to the distractor list, giving up to four options in
                // total.
                options.add(currentWord);
                // Shuffling places the correct answer at a random position; selectAnswer finds it
                // again with indexOf.
                Collections.shuffle(options);//乱序排列
            }
        } catch (DbException e) {
            e.printStackTrace();
            CrashHandler.sendCrashReport("数据库操作错误：" + e.getMessage(), getActivity().getApplicationContext());
        }

        // A missing word ends the whole activity; onCreateView then skips filling the views
        // because currentWord is null.
        if (currentWord == null) {
            ToastUtil.show(getActivity().getApplicationContext(), "数据丢失，请卸载重装软件");
            getActivity().finish();
        }
    }


    /**
     * Inflates one layout that holds both the choice and spelling sections and shows only the one
     * for the current mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_test, container, false);

        final TextView englishTv1 = (TextView) view.findViewById(R.id.ques_tittle_tv1);
        final TextView englishTv2 = (TextView) view.findViewById(R.id.ques_tittle_tv2);
        soundIv = (ImageView) view.findViewById(R.id.sound_iv);
        ans1Ll = (LinearLayout) view.findViewById(R.id.ans1_ll);
        ans1Tv = (TextView) view.findViewById(R.id.ans1_tv);
        ans1Iv = (ImageView) view.findViewById(R.id.ans1_iv);
        ans2Ll = (LinearLayout) view.findViewById(R.id.ans2_ll);
        ans2Tv = (TextView) view.findViewById(R.id.ans2_tv);
        ans2Iv = (ImageView) view.findViewById(R.id.ans2_iv);
        ans3Ll = (LinearLayout) view.findViewById(R.id.ans3_ll);
        ans3Tv = (TextView) view.findViewById(R.id.ans3_tv);
        ans3Iv = (ImageView) view.findViewById(R.id.ans3_iv);
        ans4Ll = (LinearLayout) view.findViewById(R.id.ans4_ll);
        ans4Tv = (TextView) view.findViewById(R.id.ans4_tv);
        ans4Iv = (ImageView) view.findViewById(R.id.ans4_iv);

        //设置Fragment的UI显示内容
        if (currentWord != null) {
            // Choice layout is the default; case 3 swaps the two sections.
            view.findViewById(R.id.spell_linear).setVisibility(View.GONE);
            view.findViewById(R.id.normal_linear).setVisibility(View.VISIBLE);
            // Modes other than 0 to 3 leave the default texts and visibility unchanged.
            switch (testMode) {
                case 0://英中选择
                    englishTv1.setText(currentWord.getEnglish1());
                    // Phonetic text is wrapped in slashes only when present; for example "test"
                    // with evo1 "test" shows "/test/".
                    englishTv2.setText(StringUtils.isEmpty(currentWord.getEvo1()) ? "" : "/" + currentWord.getEvo1() + "/");
                    // Each option is guarded by size, so with fewer than four options the extra
                    // slots show empty text.
                    ans1Tv.setText(options.size() > 0 ? options.get(0).getChinese1() : "");
                    ans2Tv.setText(options.size() > 1 ? options.get(1).getChinese1() : "");
                    ans3Tv.setText(options.size() > 2 ? options.get(2).getChinese1() : "");
                    ans4Tv.setText(options.size() > 3 ? options.get(3).getChinese1() : "");
                    break;
                case 1://中英选择
                    englishTv1.setText(currentWord.getChinese1());
                    // Chinese-to-English mode hides the phonetic text and the sound button, since
                    // neither fits a Chinese prompt.
                    englishTv2.setVisibility(View.GONE);
                    soundIv.setVisibility(View.GONE);
                    ans1Tv.setText(options.size() > 0 ? options.get(0).getEnglish1() : "");
                    ans2Tv.setText(options.size() > 1 ? options.get(1).getEnglish1() : "");
                    ans3Tv.setText(options.size() > 2 ? options.get(2).getEnglish1() : "");
                    ans4Tv.setText(options.size() > 3 ? options.get(3).getEnglish1() : "");
                    break;
                case 2://听音选择
                    // Listening mode hides every text prompt, so the sound button is the only cue.
                    englishTv1.setVisibility(View.GONE);
                    englishTv2.setVisibility(View.GONE);
                    soundIv.setVisibility(View.VISIBLE);
                    ans1Tv.setText(options.size() > 0 ? options.get(0).getEnglish1() : "");
                    ans2Tv.setText(options.size() > 1 ? options.get(1).getEnglish1() : "");
                    ans3Tv.setText(options.size() > 2 ? options.get(2).getEnglish1() : "");
                    ans4Tv.setText(options.size() > 3 ? options.get(3).getEnglish1() : "");
                    break;
                case 3://拼写
                    // Spelling mode replaces the choice section with the spelling section.
                    view.findViewById(R.id.spell_linear).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.normal_linear).setVisibility(View.GONE);

                    //配置拼写控件
                    wordEt = (EditText) view.findViewById(R.id.wordEt);
                    // The touch listener lets a long, scrolling input field keep its vertical
                    // drags away from the parent.
                    wordEt.setOnTouchListener(this);
                    keyboardView = (KeyboardView) view.findViewById(R.id.keyboardView);
                    chineseTv = (TextView) view.findViewById(R.id.ques_chinese_tv);
                    voiceTv = (TextView) view.findViewById(R.id.ques_voice_tv);
                    voiceLinear = (LinearLayout) view.findViewById(R.id.ques_voice_linear);
                    // Phonetic text, result icon and the correct spelling start hidden and are
                    // revealed by the sound key or by a wrong answer.
                    voiceLinear.setVisibility(View.INVISIBLE);
                    spellAnsIv = (ImageView) view.findViewById(R.id.spell_ans_iv);
                    spellAnsIv.setVisibility(View.INVISIBLE);
                    spellSoundIv = (ImageView) view.findViewById(R.id.spell_sound_iv);
                    spellSoundIv.setOnClickListener(this);
                    wordTipTv = (TextView) view.findViewById(R.id.ques_word_tip_tv);
                    wordTipTv.setVisibility(View.INVISIBLE);


                    //设置支持拼写的控件的展示样式
                    chineseTv.setText(currentWord.getChinese1());
                    voiceTv.setText(StringUtils.isEmpty(currentWord.getEvo1()) ? "" : "/" + currentWord.getEvo1() + "/");
                    wordTipTv.setText(currentWord.getEnglish1());

                    //键盘弹出与隐藏
                    initSpellKeyboard(currentWord.getEnglish1());
                    // The spelling keyboard is set up with the correct word before the shared
                    // listeners below are attached.
                    break;
            }

            // Listeners are set in every mode, including on the hidden choice section in spelling
            // mode.
            soundIv.setOnClickListener(this);
            ans1Ll.setOnClickListener(this);
            ans2Ll.setOnClickListener(this);
            ans3Ll.setOnClickListener(this);
            ans4Ll.setOnClickListener(this);

            // The button starts hidden and appears after a wrong choice or when the host calls
            // setNextVisible.
            nextBtn = (Button) view.findViewById(R.id.next_btn);
            nextBtn.setVisibility(View.INVISIBLE);
            nextBtn.setOnClickListener(this);

            // Hides the sound button when the word has no English audio, overriding the visibility
            // set in the mode switch.
            if (currentWord.getAudioE() == null) {
                soundIv.setVisibility(View.INVISIBLE);
            }

            LogUtil.log("WordTest", "CreateView!!!!!!!!!!!!");
        }


        return view;
    }

    /**
     * 设置拼写的按钮样式及动作（自定义外接键盘）
     *
     * @param word 单词的正确拼写
     */
    private void initSpellKeyboard(String word) {
        // The current input type is saved so it can be restored once the custom keyboard has been
        // shown.
        int inputType = wordEt.getInputType();
        // TYPE_NULL holds during helper setup and showKeyboard, and is restored right after.
        wordEt.setInputType(InputType.TYPE_NULL);
        if (keyboardHelper == null) {
            // The helper receives the correct spelling as well as the keyboard and the input
            // field.
            keyboardHelper = new SpellKeyboardHelper(keyboardView, wordEt, word);
            keyboardHelper.setOnKeyListener(new SpellKeyboardHelper.OnKeyListener() {
                @Override
                public void onKey(int code) {
                    LogUtil.log("WordTest", interactive ? "btn1" : "btn0");
                    // Key presses are logged before the check, but none has any effect while the
                    // host has disabled interaction.
                    if (!interactive) {
                        return;
                    }
                    switch (code) {
                        // The sound key also reveals the phonetic text before asking the host to
                        // play the word.
                        case Keyboard.KEYCODE_ALT://播放读音
                            voiceLinear.setVisibility(View.VISIBLE);
                            listener.onButtonClick(R.id.sound_iv);//点击单词读音按钮
                            break;
                        // The confirm key checks the spelling; it can be pressed again, but only
                        // the first checked attempt changes the stored error flag.
                        case Keyboard.KEYCODE_CANCEL://确定校验
                            // Empty input only shows a hint and returns before recordResult, so it
                            // never counts as an attempt.
                            if (StringUtils.isEmpty(wordEt.getText().toString())) {
                                ToastUtil.show(getContext().getApplicationContext(), "请拼写出单词，再点我喔~");
                                return;
                            }
                            // Both strings keep only letters, plus any literal '^', before they
                            // are compared; for example "ice-cream" and "ice cream" both become
                            // "icecream".
                            String word = wordEt.getText().toString().replaceAll("[^a-z^A-Z]", "");
                            String expected = currentWord.getEnglish1().replaceAll("[^a-z^A-Z]", "");
                            boolean correct = (StringUtils.isEqual(word, expected));

                            // Recorded before the result icon is shown, so the host hears of the
                            // answer when the feedback appears.
                            recordResult(correct);

                            spellAnsIv.setVisibility(View.VISIBLE);
                            // A wrong spelling reveals the correct word and its phonetic text next
                            // to the mistake icon.
                            if (!correct) {
                                wordTipTv.setVisibility(View.VISIBLE);
                                voiceLinear.setVisibility(View.VISIBLE);
                                spellAnsIv.setImageResource(R.drawable.mistake);
                            } else {
                                spellAnsIv.setImageResource(R.drawable.correct);
                            }
                            break;
                    }
                }
            });

        }
        // Runs on every call, whether or not the helper was just created.
        keyboardHelper.showKeyboard();
        wordEt.setInputType(inputType);
        wordEt.requestFocus();
        // The window flag together with the reflective call below keeps the system soft keyboard
        // from opening over the custom one.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {//禁用系统键盘
            // setShowSoftInputOnFocus is called by reflection; if the call fails, the exception is
            // printed and setup goes on.
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(wordEt, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only logs; all setup happens in onCreate and onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.log("WordTest", "onActivityCreated!!!!!!!!!!!!");
    }


    /**
     * Adds nothing beyond the default behaviour; view fields keep their references after the view
     * is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Maps each option container to its index in options and passes "next" and sound taps on to
     * the host.
     */
    @Override
    public void onClick(View view) {
        LogUtil.log("WordTest", interactive ? "1 onClick" : "0 onClick");
        // Blocked taps are logged first, then dropped.
        if (!interactive) {
            return;
        }
        switch (view.getId()) {
            case R.id.ans1_ll:
                selectAnswer(0);
                break;
            case R.id.ans2_ll:
                selectAnswer(1);
                break;
            case R.id.ans3_ll:
                selectAnswer(2);
                break;
            case R.id.ans4_ll:
                selectAnswer(3);
                break;
            case R.id.next_btn:
                listener.onButtonClick(R.id.next_btn);
                break;
            // Both sound buttons report the same sound_iv id, so the host handles one sound
            // action.
            case R.id.sound_iv:
            case R.id.spell_sound_iv:
                listener.onButtonClick(R.id.sound_iv);
                break;
        }
    }

    /**
     * Handles the first tap only: it marks the correct option green and, if the tap was wrong,
     * also marks the tapped one red, then records the result.
     */
    private void selectAnswer(int answer) {
        // Later taps are ignored, so the choice path reports at most one answer per question.
        if (answered) {
            return;
        }
        answered = true;

        boolean correct = true;
        //显示正确答案
        int correctIndex = options.indexOf(currentWord);
        // The correct option is highlighted whatever was chosen, so a wrong answer always shows
        // the right one too.
        switch (correctIndex) {
            case 0:
                ans1Ll.setBackgroundResource(R.drawable.bg_round_rect_green);
                ans1Tv.setTextColor(Color.WHITE);
                ans1Iv.setVisibility(View.VISIBLE);
                ans1Iv.setImageResource(R.drawable.correct);
                break;
            case 1:
                ans2Ll.setBackgroundResource(R.drawable.bg_round_rect_green);
                ans2Tv.setTextColor(Color.WHITE);
                ans2Iv.setVisibility(View.VISIBLE);
                ans2Iv.setImageResource(R.drawable.correct);
                break;
            case 2:
                ans3Ll.setBackgroundResource(R.drawable.bg_round_rect_green);
                ans3Tv.setTextColor(Color.WHITE);
                ans3Iv.setVisibility(View.VISIBLE);
                ans3Iv.setImageResource(R.drawable.correct);
                break;
            case 3:
                ans4Ll.setBackgroundResource(R.drawable.bg_round_rect_green);
                ans4Tv.setTextColor(Color.WHITE);
                ans4Iv.setVisibility(View.VISIBLE);
                ans4Iv.setImageResource(R.drawable.correct);
                break;
        }

        // On a wrong choice both the correct option (green) and the chosen one (red) stay marked,
        // and "next" appears. After a correct choice it stays hidden unless the host calls
        // setNextVisible.
        if (answer != correctIndex) {
            // Choosing wrong shows the "next" button right away.
            correct = false;
            nextBtn.setVisibility(View.VISIBLE);
            switch (answer) {
                case 0:
                    ans1Ll.setBackgroundResource(R.drawable.bg_round_rect_red);
                    ans1Tv.setTextColor(Color.WHITE);
                    ans1Iv.setVisibility(View.VISIBLE);
                    ans1Iv.setImageResource(R.drawable.mistake);
                    break;
                case 1:
                    ans2Ll.setBackgroundResource(R.drawable.bg_round_rect_red);
                    ans2Tv.setTextColor(Color.WHITE);
                    ans2Iv.setVisibility(View.VISIBLE);
                    ans2Iv.setImageResource(R.drawable.mistake);
                    break;
                case 2:
                    ans3Ll.setBackgroundResource(R.drawable.bg_round_rect_red);
                    ans3Tv.setTextColor(Color.WHITE);
                    ans3Iv.setVisibility(View.VISIBLE);
                    ans3Iv.setImageResource(R.drawable.mistake);
                    break;
                case 3:
                    ans4Ll.setBackgroundResource(R.drawable.bg_round_rect_red);
                    ans4Tv.setTextColor(Color.WHITE);
                    ans4Iv.setVisibility(View.VISIBLE);
                    ans4Iv.setImageResource(R.drawable.mistake);
                    break;
            }
        }

        // Called for right and wrong choices alike, after the highlights are drawn.
        recordResult(correct);
    }


    /**
     * 更新答题后的本地错误词库单词表
     *
     * @param correct 是否选择正确
     */
    private void recordResult(boolean correct) {
        // Keeps the stored error flag (1 means wrong) in line with the first attempt only; later
        // attempts still notify the host but save nothing.
        if (correct) {
            // A first correct answer clears a flag of 1 and saves the word; a flag already other
            // than 1 needs no write.
            if (currentWord.getErrorFlag() == 1 && !resultRecorded) {//就该单词本地错误表中来说 该题已被设置过
                currentWord.setErrorFlag(0);
                try {
                    ((WordTestActivity) getActivity()).getDb().saveOrUpdate(currentWord);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A first wrong answer sets the flag to 1 and saves; a word already flagged is left
            // alone.
            if (currentWord.getErrorFlag() != 1 && !resultRecorded) {//就该单词本地错误表中来说 该题第一次答错
                currentWord.setErrorFlag(1);
                try {
                    ((WordTestActivity) getActivity()).getDb().saveOrUpdate(currentWord);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
        // The third value is true when this attempt agrees with the stored flag. On a first
        // attempt the flag was just updated, so it is always true; for example, a spelling first
        // wrong (flag 1) and then right gives correct true and flag 1, so it is false.
        listener.onAnswered(correct, !resultRecorded, correct == (currentWord.getErrorFlag() != 1));
        // Set after the callback, so the host sees firstAttempt true only on the first call.
        resultRecorded = true;
    }

    /**
     * Returns false in every case, so the input field still handles the touch (cursor, focus)
     * after the parent is told not to intercept.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.wordEt) {
            // Only when the text can scroll does the field claim the gesture from its parent.
            if (canVerticalScroll(wordEt)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);

                // The claim is released on ACTION_UP so later gestures reach the parent again.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false;
    }

    /**
     * Compares the laid-out text height with the visible height inside the compound padding and
     * checks whether there is scroll room left.
     */
    private boolean canVerticalScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        // getLayout can be null before the field has been laid out; this runs from a touch, after
        // layout.
        int scrollRange = editText.getLayout().getHeight();//实际文本内容的高度
        // For example, a height of 200 with paddings of 20 and 20 gives a visible height of 160.
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();//可视窗口高度
        int scrollDifference = scrollRange - scrollExtent;//可滑动范围
        // With text height 300 and visible height 160 the difference is 140; a text shorter than
        // the view gives a negative difference and, at scrollY 0, false below.
        if (scrollDifference == 0) {
            return false;
        }
        // True unless the view is pinned at the top of a range with no room; with difference 140
        // and scrollY 0, 0 < 139 holds, so it returns true.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);//是否还能上下滑动
    }

    /**
     * The host activity must implement this; onAttach casts the context to it.
     */
    public interface OnTestListener {

        void onButtonClick(int id);

        /**
         * Receives whether the answer was right, whether it was the first recorded attempt, and
         * whether it matches the stored error flag, as computed in recordResult.
         */
        void onAnswered(boolean correct, boolean firstAttempt, boolean consistent);

    }

}
