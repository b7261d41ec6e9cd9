/*
 * Runs a four-choice quiz for one sentence record, fetched from the host activity's database by
 * its index. The choices are that sentence plus rows from the same book listed in its
 * similar-options array, shuffled together. loadQuestion fills word and options in onCreate,
 * before onCreateView reads them to fill the prompt and choices according to testMode. The first
 * tap on a choice colours the correct slot green and any wrong pick red. It then saves a changed
 * error flag and reports through AnswerListener. The host is cast both to SentenceTestActivity,
 * for the database, and to AnswerListener.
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
import com.pelvivia.xy.main.bean.Sentence;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.base.common.TextUtil;

import java.util.Collections;
import java.util.List;

import org.xutils.ex.DbException;

public class SentenceTestFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, cast in onAttach; it receives answer results and taps on the next and sound
     * controls.
     */
    AnswerListener listener;

    public interface AnswerListener {
        /**
         * firstAttemptNew is true while no result has been reported yet. statusShift compares
         * correct with the error flag after the update: a correct answer clears the flag and a
         * wrong one sets it, so a first report always gives true.
         */
        void onAnswered(boolean correct,boolean firstAttemptNew, boolean statusShift);
        void onControlClicked(int buttonId);
    }

    private Sentence word;
    private List<Sentence> options;
    /**
     * 0: English prompt, Chinese choices. 1: Chinese prompt, English choices, no sound icon. 2:
     * sound icon only, English choices. 3: fill-in, with choices taken from answer1.
     */
    private int testMode = 0;
    /**
     * Matched against the "index" column in loadQuestion.
     */
    private String wordIndex;
    private ImageView soundIcon;
    private LinearLayout ans1Layout;
    private LinearLayout ans2Layout;
    private LinearLayout ans3Layout;
    private LinearLayout ans4Layout;
    private TextView ans1Text;
    private TextView ans2Text;
    private TextView ans3Text;
    private TextView ans4Text;
    private ImageView ans1Icon;
    private ImageView ans2Icon;
    private ImageView ans3Icon;
    private ImageView ans4Icon;
    private Button nextButton;
    /**
     * answered blocks every choice after the first, and submitted is set once a result has been
     * reported. clickable gates all taps and is driven by the host through setClickEnabled.
     */
    private boolean answered=false;
    private boolean submitted=false;
    private boolean clickable=true;

    /**
     * Swaps the icon only while it is visible, and does nothing before onCreateView has run. true
     * shows the idle image and false the playing image.
     */
    public void updateSoundIcon(boolean idle){
        if(soundIcon!=null && soundIcon.getVisibility()==View.VISIBLE) {
            soundIcon.setImageResource(idle ? R.drawable.voice : R.drawable.voice_play);
        }
    }

    /**
     * In mode 3 the button stays invisible whatever is passed.
     */
    public void setNextVisible(boolean visible){
        if(nextButton!=null) {
            nextButton.setVisibility(visible && testMode!=3?View.VISIBLE:View.INVISIBLE);
        }
    }


    public int getTestMode(){
        return testMode;
    }

    /**
     * Arguments go into a Bundle, so they are read back in onCreate after the fragment is
     * recreated.
     */
    public static SentenceTestFragment newInstance(String wordIndex,int testMode) {
        SentenceTestFragment fragment=new SentenceTestFragment();
        Bundle args=new Bundle();
        args.putString("WORD_INDEX", wordIndex);
        args.putInt("TEST_MODE", testMode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setClickEnabled(boolean enabled){
        clickable=enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without arguments the mode falls back to 0 and the index to an empty string.
        testMode =getArguments()!=null?getArguments().getInt("TEST_MODE"):0;
        wordIndex=getArguments()!=null?getArguments().getString("WORD_INDEX"):"";
        // Must run before onCreateView, which reads word and options. getActivity is already set
        // here because onAttach precedes onCreate.
        loadQuestion();
        LogUtil.d("SentenceTest", "onCreate!!!!!!!!!!!!");
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            // Any other host fails right away with a ClassCastException.
            listener=(AnswerListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(" must implementMyViewPageTouchListener");
        }
    }

    private void loadQuestion(){
        try {
            // findFirst takes the first row whose index equals wordIndex. A DbException is only
            // printed.
            word= ((SentenceTestActivity)getActivity()).getDbManager().selector(Sentence.class).where("index","=",wordIndex).findFirst();
            // Pulls rows of the same book whose index appears in the similar-options array of the
            // sentence.
            options=((SentenceTestActivity)getActivity()).getDbManager().selector(Sentence.class).where("bookId", "=",word.getBookId()).and("index","in", word.getSimilarOptionsArray()).findAll();
            // Adds the sentence itself, so three similar rows give four choices. The shuffle
            // places it at random, and chooseAnswer finds it again with indexOf.
            options.add(word);
            Collections.shuffle(options);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.fragment_sentence_test,container,false);

        TextView questionText=(TextView)view.findViewById(R.id.ques_tittle_tv1);
        soundIcon=(ImageView)view.findViewById(R.id.sound_iv);
        ans1Layout=(LinearLayout)view.findViewById(R.id.ans1_ll);
        ans1Text=(TextView)view.findViewById(R.id.ans1_tv);
        ans1Icon=(ImageView)view.findViewById(R.id.ans1_iv);
        ans2Layout=(LinearLayout)view.findViewById(R.id.ans2_ll);
        ans2Text=(TextView)view.findViewById(R.id.ans2_tv);
        ans2Icon=(ImageView)view.findViewById(R.id.ans2_iv);
        ans3Layout=(LinearLayout)view.findViewById(R.id.ans3_ll);
        ans3Text=(TextView)view.findViewById(R.id.ans3_tv);
        ans3Icon=(ImageView)view.findViewById(R.id.ans3_iv);
        ans4Layout=(LinearLayout)view.findViewById(R.id.ans4_ll);
        ans4Text=(TextView)view.findViewById(R.id.ans4_tv);
        ans4Icon=(ImageView)view.findViewById(R.id.ans4_iv);

        // Choice texts are filled only when there are at least four options. Extra options are
        // never shown, and with fewer the texts keep their layout values.
        if(options.size()>3) {
            switch (testMode) {
                case 0 :
                    questionText.setText(word.getEnglish1());
                    ans1Text.setText(options.get(0).getChinese1());
                    ans2Text.setText(options.get(1).getChinese1());
                    ans3Text.setText(options.get(2).getChinese1());
                    ans4Text.setText(options.get(3).getChinese1());
                    break;
                case 1 :
                    questionText.setText(word.getChinese1());
                    soundIcon.setVisibility(View.GONE);
                    ans1Text.setText(options.get(0).getEnglish1());
                    ans2Text.setText(options.get(1).getEnglish1());
                    ans3Text.setText(options.get(2).getEnglish1());
                    ans4Text.setText(options.get(3).getEnglish1());
                    break;
                case 2 :
                    questionText.setVisibility(View.GONE);
                    soundIcon.setVisibility(View.VISIBLE);
                    ans1Text.setText(options.get(0).getEnglish1());
                    ans2Text.setText(options.get(1).getEnglish1());
                    ans3Text.setText(options.get(2).getEnglish1());
                    ans4Text.setText(options.get(3).getEnglish1());
                    break;
                case 3 :
                    // If answer1 is "[FRONT]…", the prompt becomes "＿＿" followed by english1,
                    // marking the blank before the sentence.
                    questionText.setText(word.getAnswer1().startsWith("[FRONT]")?"＿＿"+word.getEnglish1():word.getEnglish1());
                    soundIcon.setVisibility(View.VISIBLE);
                    // Each choice shows its answer1 with "[FRONT]" passed through
                    // TextUtil.replace. When that result is empty, the choice shows english1
                    // instead.
                    ans1Text.setText(TextUtil.isEmpty(TextUtil.replace(options.get(0).getAnswer1(),"[FRONT]",""))?options.get(0).getEnglish1():TextUtil.replace(options.get(0).getAnswer1(),"[FRONT]",""));
                    ans2Text.setText(TextUtil.isEmpty(TextUtil.replace(options.get(1).getAnswer1(),"[FRONT]",""))?options.get(1).getEnglish1():TextUtil.replace(options.get(1).getAnswer1(),"[FRONT]",""));
                    ans3Text.setText(TextUtil.isEmpty(TextUtil.replace(options.get(2).getAnswer1(),"[FRONT]",""))?options.get(2).getEnglish1():TextUtil.replace(options.get(2).getAnswer1(),"[FRONT]",""));
                    ans4Text.setText(TextUtil.isEmpty(TextUtil.replace(options.get(3).getAnswer1(),"[FRONT]",""))?options.get(3).getEnglish1():TextUtil.replace(options.get(3).getAnswer1(),"[FRONT]",""));
                    break;
            }
        }

        soundIcon.setOnClickListener(this);
        ans1Layout.setOnClickListener(this);
        ans2Layout.setOnClickListener(this);
        ans3Layout.setOnClickListener(this);
        ans4Layout.setOnClickListener(this);
        // Starts hidden. A wrong pick in chooseAnswer, or setNextVisible, shows it.
        nextButton=(Button)view.findViewById(R.id.next_btn);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(this);


        // Runs after the mode switch, so a sentence without English audio hides the icon even in
        // modes 2 and 3. INVISIBLE keeps its space in the layout.
        if(word.getAudioE()==null){
            soundIcon.setVisibility(View.INVISIBLE);
        }
        LogUtil.d("SentenceTest", "CreateView!!!!!!!!!!!!");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        LogUtil.d("SentenceTest", "onActivityCreated!!!!!!!!!!!!");

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onClick(View v){
        // While disabled, taps on the choices and on the next and sound controls are all ignored.
        if(clickable==false) return;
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
                // The next and sound taps are only forwarded by id; the host decides what they do.
                listener.onControlClicked(R.id.next_btn);
                break;
            case R.id.sound_iv:
                listener.onControlClicked(R.id.sound_iv);
                break;
        }
    }

    /**
     * index 0–3 follows the layout order of the four choices. correctIndex is the slot of the
     * sentence after shuffling, found by indexOf with equals. For example, a shuffled [b, word, a,
     * c] gives 1, so the second slot turns green.
     */
    private void chooseAnswer(int index){
        if(answered){
            return;
        }
        answered=true;
        int correctIndex=options.indexOf(word);
        switch(correctIndex){
            case 0:
                ans1Layout.setBackgroundResource(R.drawable.bg_round_rect_green);ans1Text.setTextColor(Color.WHITE);ans1Icon.setVisibility(View.VISIBLE);ans1Icon.setImageResource(R.drawable.correct);
                break;
            case 1:
                ans2Layout.setBackgroundResource(R.drawable.bg_round_rect_green);ans2Text.setTextColor(Color.WHITE);ans2Icon.setVisibility(View.VISIBLE);ans2Icon.setImageResource(R.drawable.correct);
                break;
            case 2:
                ans3Layout.setBackgroundResource(R.drawable.bg_round_rect_green);ans3Text.setTextColor(Color.WHITE);ans3Icon.setVisibility(View.VISIBLE);ans3Icon.setImageResource(R.drawable.correct);
                break;
            case 3:
                ans4Layout.setBackgroundResource(R.drawable.bg_round_rect_green);ans4Text.setTextColor(Color.WHITE);ans4Icon.setVisibility(View.VISIBLE);ans4Icon.setImageResource(R.drawable.correct);
                break;
        }
        // Only a wrong pick marks its slot red and reveals the next button; a correct pick leaves
        // the button hidden.
        if(index!=correctIndex){
            nextButton.setVisibility(View.VISIBLE);
            switch(index){
                case 0:
                    ans1Layout.setBackgroundResource(R.drawable.bg_round_rect_red);ans1Text.setTextColor(Color.WHITE);ans1Icon.setVisibility(View.VISIBLE);ans1Icon.setImageResource(R.drawable.mistake);
                    break;
                case 1:
                    ans2Layout.setBackgroundResource(R.drawable.bg_round_rect_red);ans2Text.setTextColor(Color.WHITE);ans2Icon.setVisibility(View.VISIBLE);ans2Icon.setImageResource(R.drawable.mistake);
                    break;
                case 2:
                    ans3Layout.setBackgroundResource(R.drawable.bg_round_rect_red);ans3Text.setTextColor(Color.WHITE);ans3Icon.setVisibility(View.VISIBLE);ans3Icon.setImageResource(R.drawable.mistake);
                    break;
                case 3:
                    ans4Layout.setBackgroundResource(R.drawable.bg_round_rect_red);ans4Text.setTextColor(Color.WHITE);ans4Icon.setVisibility(View.VISIBLE);ans4Icon.setImageResource(R.drawable.mistake);
                    break;
            }
        }
        // Runs at most once per fragment, because answered blocks later calls.
        reportResult(index==correctIndex);
    }

    /**
     * An errorFlag of 1 marks the sentence as missed. A correct answer clears a set flag and a
     * wrong answer sets a clear one. The row is saved only when the flag changes, and only before
     * the first report. A failed save is only printed, and the flag stays changed in memory.
     */
    private void reportResult(boolean correct){
        if(correct){
            if(word.getErrorFlag()==1&&!submitted){
                word.setErrorFlag(0);
                try {
                    ((SentenceTestActivity)getActivity()).getDbManager().saveOrUpdate(word);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }else{
            if(word.getErrorFlag()!=1&&!submitted){
                word.setErrorFlag(1);
                try {
                    ((SentenceTestActivity)getActivity()).getDbManager().saveOrUpdate(word);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
        // Trace: the flag was 1 and the answer is correct, so the flag becomes 0 and the call is
        // (true, true, true). With the same flag and a wrong answer it is (false, true, true).
        listener.onAnswered(correct,submitted==false,correct==(word.getErrorFlag()!=1));
        submitted=true;
    }


}
