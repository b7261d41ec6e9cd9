/*
 * Shows one multiple-choice question about a single dictionary word and grades the first tap on
 * one of four answer slots. onCreate reads the word index and test mode from the arguments and
 * loads the word and its similar words from the hosting CNWordTestActivity's database.
 * onCreateView fills the question and slots according to one of five modes, with slot i showing
 * options.get(i). chooseAnswer colours the correct and chosen slots, then recordResult stores the
 * word's error flag and reports to the host's AnswerListener. The host must implement
 * AnswerListener and be a CNWordTestActivity, because both are cast from the attached context.
 */
package com.pelvivia.xy.main.word;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.Word;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;

import java.util.Collections;
import java.util.List;

import org.xutils.ex.DbException;

public class CNWordTestFragment extends Fragment implements View.OnClickListener {
    /**
     * Selects the question type: 0 pinyin to character, 1 stroke count, 2 missing character in a
     * word, 3 missing word in a sentence, 4 antonym or synonym; any other value leaves the four
     * answers unfilled.
     */
    private int testMode = 0;
    private Word currentWord;
    /**
     * The similar words plus currentWord in shuffled order; a word's position in this list is the
     * slot it appears in, so options.indexOf(currentWord) gives the correct slot.
     */
    private List<Word> options;
    private String wordIndex;
    /**
     * Set on the first answer tap so later taps on any slot are ignored.
     */
    private boolean answered = false;

    private ImageView soundIcon;
    private LinearLayout answer1Layout;
    private LinearLayout answer2Layout;
    private LinearLayout answer3Layout;
    private LinearLayout answer4Layout;

    private TextView answer1Text;
    private TextView answer2Text;
    private TextView answer3Text;
    private TextView answer4Text;

    private ImageView answer1Icon;
    private ImageView answer2Icon;
    private ImageView answer3Icon;
    private ImageView answer4Icon;

    private Button nextButton;
    /**
     * Set after the first recordResult so the error flag is written and onAnswered reports isFirst
     * as true only once per fragment instance.
     */
    private boolean recorded = false;

    AnswerListener mAnswerListener;

    /**
     * Ignores calls once the icon is hidden (GONE or INVISIBLE), so a mode without audio never
     * shows the icon again; idle shows the plain voice image, otherwise the playing image.
     */
    public void updateSoundIcon(boolean idle) {
        if(soundIcon != null && soundIcon.getVisibility() == View.VISIBLE)
            soundIcon.setImageResource(idle ? R.drawable.voice : R.drawable.voice_play);
    }

    public void setNextVisible(boolean isVisible) {
        if(nextButton != null)
            nextButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public interface AnswerListener {
        public void onActionClicked(int actionId);
        public void onAnswered(boolean isCorrect, boolean isFirst, boolean isNotChanged);
    }

    public int getTestMode() {
        return testMode;
    }

    /**
     * Passes the index and mode through the arguments Bundle rather than fields, because Android
     * restores arguments when it recreates the fragment.
     */
    public static CNWordTestFragment newInstance(String wordIndex, int testMode) {

        CNWordTestFragment f = new CNWordTestFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WORD_INDEX", wordIndex);
        bundle.putInt("TEST_MODE", testMode);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to mode 0 and an empty index when no arguments were set.
        testMode = getArguments() != null ? getArguments().getInt("TEST_MODE") : 0;
        wordIndex = getArguments() != null ? getArguments().getString("WORD_INDEX") : "";

        // Must run here, before onCreateView, which reads currentWord and options; onAttach has
        // already run, so getActivity() is available for the database cast.
        loadWords();

        LogUtil.log("CNWordTest", "onCreate!!!!!!!!!!!!");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The attached context must implement AnswerListener; answer results and next and
            // sound taps are all forwarded to it.
            mAnswerListener = (AnswerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implementMyViewPageTouchListener");
        }
    }

    private void loadWords() {
        try {
            currentWord = ((CNWordTestActivity) getActivity()).getDb().selector(Word.class)
                    .where("index", "=", wordIndex).findFirst();
            // Distractors come from the same book, exclude the current word's own index and must
            // be listed in its similar-options array, sorted by index before shuffling.
            options = ((CNWordTestActivity) getActivity()).getDb().selector(Word.class)
                    .where("bookId", "=", currentWord.getBookId())
                    .and("index", "<>", currentWord.getIndex())
                    .and("index", "in", currentWord.getSimilarOptionsArray())
                    .orderBy("index")
                    .findAll();
            // The correct word joins the list and the shuffle gives it a random slot, so with
            // three distractors correctIndex can be any of 0 to 3.
            options.add(currentWord);
            Collections.shuffle(options);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sentence_test, container, false);
        TextView questionText = (TextView) v.findViewById(R.id.ques_tittle_tv1);
        soundIcon = (ImageView) v.findViewById(R.id.sound_iv);
        answer1Layout = (LinearLayout) v.findViewById(R.id.ans1_ll);
        answer1Text = (TextView) v.findViewById(R.id.ans1_tv);
        answer1Icon = (ImageView) v.findViewById(R.id.ans1_iv);
        answer2Layout = (LinearLayout) v.findViewById(R.id.ans2_ll);
        answer2Text = (TextView) v.findViewById(R.id.ans2_tv);
        answer2Icon = (ImageView) v.findViewById(R.id.ans2_iv);
        answer3Layout = (LinearLayout) v.findViewById(R.id.ans3_ll);
        answer3Text = (TextView) v.findViewById(R.id.ans3_tv);
        answer3Icon = (ImageView) v.findViewById(R.id.ans3_iv);
        answer4Layout = (LinearLayout) v.findViewById(R.id.ans4_ll);
        answer4Text = (TextView) v.findViewById(R.id.ans4_tv);
        answer4Icon = (ImageView) v.findViewById(R.id.ans4_iv);

        // -1 if currentWord is not in options; then no slot is marked correct in modes 1 and 4 and
        // every tap counts as wrong.
        int correctIndex = options.indexOf(currentWord);
        switch (testMode) {
            case 0:
                questionText.setText(currentWord.getPinyin1());
                questionText.setTypeface(((CNWordTestActivity) getActivity()).getTypeface());
                // setHeight takes pixels, so this fixed height is not scaled by screen density.
                questionText.setHeight(160);
                // Slots beyond the number of loaded options get empty text, so fewer than three
                // distractors leave blank slots that can still be tapped.
                answer1Text.setText(options.size() > 0 ? options.get(0).getCharacter1() : "");
                answer2Text.setText(options.size() > 1 ? options.get(1).getCharacter1() : "");
                answer3Text.setText(options.size() > 2 ? options.get(2).getCharacter1() : "");
                answer4Text.setText(options.size() > 3 ? options.get(3).getCharacter1() : "");
                break;
            case 1:
                questionText.setText(currentWord.getCharacter1());
                soundIcon.setVisibility(View.GONE);
                // Shows four consecutive counts arranged so the slot at correctIndex holds the
                // real count. Example: 5 strokes, correctIndex 2 gives 3, 4, 5, 6; values below 1
                // are raised by 4, so 1 stroke with correctIndex 3 starts at -2 and shows 2, 3, 4,
                // 1 with 1 in slot 3.
                int startStrokeNum = currentWord.getStrokeNum() - correctIndex;
                answer1Text.setText("" +
                        (startStrokeNum < 1 ? startStrokeNum + 4 : startStrokeNum));
                answer2Text.setText("" +
                        (++startStrokeNum < 1 ? startStrokeNum + 4 : startStrokeNum));
                answer3Text.setText("" +
                        (++startStrokeNum < 1 ? startStrokeNum + 4 : startStrokeNum));
                answer4Text.setText("" +
                        (++startStrokeNum < 1 ? startStrokeNum + 4 : startStrokeNum));
                break;
            case 2:
                // Replaces the word's character with a placeholder so the user picks the missing
                // character from the options.
                questionText.setText(StringUtils.replace(currentWord.getWord1(), currentWord.getCharacter1(), "\uff3f"));
                soundIcon.setVisibility(View.GONE);
                answer1Text.setText(options.size() > 0 ? options.get(0).getCharacter1() : "");
                answer2Text.setText(options.size() > 1 ? options.get(1).getCharacter1() : "");
                answer3Text.setText(options.size() > 2 ? options.get(2).getCharacter1() : "");
                answer4Text.setText(options.size() > 3 ? options.get(3).getCharacter1() : "");
                break;
            case 3:
                // Same blanking as mode 2, one level up: the word is removed from its sentence and
                // the options show whole words.
                questionText.setText(StringUtils.replace(currentWord.getSentence1(), currentWord.getWord1(), "\uff3f"));
                soundIcon.setVisibility(View.GONE);
                answer1Text.setText(options.size() > 0 ? options.get(0).getWord1() : "");
                answer2Text.setText(options.size() > 1 ? options.get(1).getWord1() : "");
                answer3Text.setText(options.size() > 2 ? options.get(2).getWord1() : "");
                answer4Text.setText(options.size() > 3 ? options.get(3).getWord1() : "");
                break;
            case 4:
                // Runs only with all four options loaded, because the branches below index 0 to 3
                // without size checks; otherwise the question text is left unset.
                if(options.size() > 3) {
                    if(!StringUtils.isEmpty(currentWord.getAntonym())) {//有反义词
                        // If the antonym is as long as the word's character, the question and
                        // distractors use single characters; otherwise they use the full word. The
                        // correct slot shows the antonym itself rather than currentWord's own
                        // text.
                        boolean onlyCharacter = currentWord.getAntonym().length() == currentWord.getCharacter1().length();
                        questionText.setText("\u201c" + (onlyCharacter ? currentWord.getCharacter1() : currentWord.getWord1()) + "\u201d \u7684\u53cd\u4e49\u8bcd\u662f\uff1a");
                        soundIcon.setVisibility(View.GONE);
                        answer1Text.setText(correctIndex == 0 ? currentWord.getAntonym() : (onlyCharacter ? options.get(0).getCharacter1() : options.get(0).getWord1()));
                        answer2Text.setText(correctIndex == 1 ? currentWord.getAntonym() : (onlyCharacter ? options.get(1).getCharacter1() : options.get(1).getWord1()));
                        answer3Text.setText(correctIndex == 2 ? currentWord.getAntonym() : (onlyCharacter ? options.get(2).getCharacter1() : options.get(2).getWord1()));
                        answer4Text.setText(correctIndex == 3 ? currentWord.getAntonym() : (onlyCharacter ? options.get(3).getCharacter1() : options.get(3).getWord1()));
                    } else if(!StringUtils.isEmpty(currentWord.getSynonym())) {//有近义词
                        // Same rule as the antonym branch, applied to the synonym when there is no
                        // antonym.
                        boolean onlyCharacter = currentWord.getSynonym().length() == currentWord.getCharacter1().length();
                        questionText.setText("\u201c" + (onlyCharacter ? currentWord.getCharacter1() : currentWord.getWord1()) + "\u201d \u7684\u8fd1\u4e49\u8bcd\u662f\uff1a");
                        soundIcon.setVisibility(View.GONE);
                        answer1Text.setText(correctIndex == 0 ? currentWord.getSynonym() : (onlyCharacter ? options.get(0).getCharacter1() : options.get(0).getWord1()));
                        answer2Text.setText(correctIndex == 1 ? currentWord.getSynonym() : (onlyCharacter ? options.get(1).getCharacter1() : options.get(1).getWord1()));
                        answer3Text.setText(correctIndex == 2 ? currentWord.getSynonym() : (onlyCharacter ? options.get(2).getCharacter1() : options.get(2).getWord1()));
                        answer4Text.setText(correctIndex == 3 ? currentWord.getSynonym() : (onlyCharacter ? options.get(3).getCharacter1() : options.get(3).getWord1()));
                    } else {
                        // With neither an antonym nor a synonym, only a toast is shown and the
                        // question and answers stay unfilled.
                        ToastUtil.showShortToastText(getContext(), "\u8be5\u9898\u65e0\u8fd1(\u53cd)\u4e49\u8bcd");
                    }
                }

                break;
        }

        soundIcon.setOnClickListener(this);
        answer1Layout.setOnClickListener(this);
        answer2Layout.setOnClickListener(this);
        answer3Layout.setOnClickListener(this);
        answer4Layout.setOnClickListener(this);
        // The next button starts hidden; chooseAnswer shows it after a wrong answer, and the host
        // can show it through setNextVisible.
        nextButton = (Button) v.findViewById(R.id.next_btn);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the icon's space in the layout; this check runs after
        // the mode switch, so it also applies to mode 0.
        if (currentWord.getAudioE() == null) {
            soundIcon.setVisibility(View.INVISIBLE);
        }

        LogUtil.log("CNWordTest", "CreateView!!!!!!!!!!!!");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.log("CNWordTest", "onActivityCreated!!!!!!!!!!!!");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ans1_ll:
                chooseAnswer(0);
                break;
            case R.id.ans2_ll:
                chooseAnswer(1);
                break;
            case R.id.ans3_ll:
                chooseAnswer(2);
                break;
            case R.id.ans4_ll:
                chooseAnswer(3);
                break;
            case R.id.next_btn:
                // Next and sound taps are not handled here; the host receives the view id and
                // decides what to do.
                mAnswerListener.onActionClicked(R.id.next_btn);
                break;
            case R.id.sound_iv:
                mAnswerListener.onActionClicked(R.id.sound_iv);
                break;
        }
    }

    /**
     * index is the tapped slot, 0 to 3. The correct slot always turns green, so after a wrong tap
     * both the right answer and the red mistake are visible.
     */
    private void chooseAnswer(int index) {
        if(answered)
            return;

        answered = true;
        // Recomputed from options rather than stored, which gives the same slot as in onCreateView
        // because options is not reordered after loading.
        int correctIndex = options.indexOf(currentWord);

        switch (correctIndex) {
            case 0:
                answer1Layout.setBackgroundResource(R.drawable.bg_round_rect_green);
                answer1Text.setTextColor(Color.WHITE);
                answer1Icon.setVisibility(View.VISIBLE);
                answer1Icon.setImageResource(R.drawable.correct);
                break;
            case 1:
                answer2Layout.setBackgroundResource(R.drawable.bg_round_rect_green);
                answer2Text.setTextColor(Color.WHITE);
                answer2Icon.setVisibility(View.VISIBLE);
                answer2Icon.setImageResource(R.drawable.correct);
                break;
            case 2:
                answer3Layout.setBackgroundResource(R.drawable.bg_round_rect_green);
                answer3Text.setTextColor(Color.WHITE);
                answer3Icon.setVisibility(View.VISIBLE);
                answer3Icon.setImageResource(R.drawable.correct);
                break;
            case 3:
                answer4Layout.setBackgroundResource(R.drawable.bg_round_rect_green);
                answer4Text.setTextColor(Color.WHITE);
                answer4Icon.setVisibility(View.VISIBLE);
                answer4Icon.setImageResource(R.drawable.correct);
                break;
        }

        if(index != correctIndex) {
            nextButton.setVisibility(View.VISIBLE);
            switch (index) {
                case 0:
                    answer1Layout.setBackgroundResource(R.drawable.bg_round_rect_red);
                    answer1Text.setTextColor(Color.WHITE);
                    answer1Icon.setVisibility(View.VISIBLE);
                    answer1Icon.setImageResource(R.drawable.mistake);
                    break;
                case 1:
                    answer2Layout.setBackgroundResource(R.drawable.bg_round_rect_red);
                    answer2Text.setTextColor(Color.WHITE);
                    answer2Icon.setVisibility(View.VISIBLE);
                    answer2Icon.setImageResource(R.drawable.mistake);
                    break;
                case 2:
                    answer3Layout.setBackgroundResource(R.drawable.bg_round_rect_red);
                    answer3Text.setTextColor(Color.WHITE);
                    answer3Icon.setVisibility(View.VISIBLE);
                    answer3Icon.setImageResource(R.drawable.mistake);
                    break;
                case 3:
                    answer4Layout.setBackgroundResource(R.drawable.bg_round_rect_red);
                    answer4Text.setTextColor(Color.WHITE);
                    answer4Icon.setVisibility(View.VISIBLE);
                    answer4Icon.setImageResource(R.drawable.mistake);
                    break;
            }
        }

        // Reached only once per fragment, because answered blocks any later tap.
        recordResult(index == correctIndex);
    }

    /**
     * Error flag 1 marks the word as answered wrongly. A correct answer clears it and a wrong one
     * sets it, and the word is saved only when the flag actually changes. A save failure is only
     * printed, and the in-memory flag keeps the new value.
     */
    private void recordResult(boolean isCorrect) {
        if(isCorrect) {
            if(currentWord.getErrorFlag() == 1 && !recorded) {
                currentWord.setErrorFlag(0);

                try {
                    ((CNWordTestActivity) getActivity()).getDb().saveOrUpdate(currentWord);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if(currentWord.getErrorFlag() != 1 && !recorded) {
                currentWord.setErrorFlag(1);

                try {
                    ((CNWordTestActivity) getActivity()).getDb().saveOrUpdate(currentWord);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }

        // The arguments are: whether this answer was correct, whether this is the first report,
        // and whether the outcome matches the flag after any update above (correct with flag not
        // 1, or wrong with flag 1).
        mAnswerListener.onAnswered(isCorrect, !recorded, isCorrect == (currentWord.getErrorFlag() != 1));

        // Set after onAnswered, so the listener still sees isFirst as true on this first call.
        recorded = true;
    }
}
