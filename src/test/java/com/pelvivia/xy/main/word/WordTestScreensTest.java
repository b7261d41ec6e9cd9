/*
 * Robolectric tests for the three quiz screens, WordTestActivity, CNWordTestActivity and
 * SentenceTestActivity, over the sample books installed before each test. Each screen is opened
 * with the intent its list screen sends. Static maps give the expected answer for each prompt:
 * English to Chinese, pinyin to character, and prompt to antonym or synonym. Tests reach the shown
 * question page through the ViewPager adapter, find slots by their text and click right or wrong
 * ones. They move on by idling past the auto-advance delay or by clicking next_btn, switch modes
 * through the drop-down menu, and check progress text, mark icons, the score dialog and errorFlag
 * columns read straight from the database.
 */
package com.pelvivia.xy.main.word;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.dropdownmenu.DropDownMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static com.pelvivia.xy.main.word.WordBookFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three test screens, each opened from the intent its list screen builds.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTestScreensTest {
    /**
     * Maps each English word and sentence of the sample book to its Chinese text; used both to
     * find the right slot for an English prompt and to check prompts shown in Chinese.
     */
    private static final Map<String, String> CHINESE = new HashMap<>();
    private static final Map<String, String> CHARACTERS = new HashMap<>();
    private static final Map<String, String> ANTONYMS = new HashMap<>();
    /**
     * SLOTS, SLOT_TEXTS and SLOT_ICONS share indices: slot i has a clickable layout, a text and a
     * mark icon.
     */
    private static final int[] SLOTS = {R.id.ans1_ll, R.id.ans2_ll, R.id.ans3_ll, R.id.ans4_ll};
    private static final int[] SLOT_TEXTS = {R.id.ans1_tv, R.id.ans2_tv, R.id.ans3_tv, R.id.ans4_tv};
    private static final int[] SLOT_ICONS = {R.id.ans1_iv, R.id.ans2_iv, R.id.ans3_iv, R.id.ans4_iv};

    static {
        // Alternating key and value, read two at a time by the loop below.
        String[] words = {"apple", "苹果", "banana", "香蕉", "cat", "猫", "ice-cream", "冰淇淋", "egg", "鸡蛋", "fish", "鱼", "China", "中国", "hand", "手",
                "I like apples.", "我喜欢苹果。", "This is a cat.", "这是一只猫。", "I have an egg.", "我有一个鸡蛋。", "Wash your hands.", "洗洗你的手。"};
        for (int i = 0; i < words.length; i += 2) {
            CHINESE.put(words[i], words[i + 1]);
        }
        String[] characters = {"tiān", "天", "dì", "地", "rén", "人", "shuǐ", "水"};
        for (int i = 0; i < characters.length; i += 2) {
            CHARACTERS.put(characters[i], characters[i + 1]);
        }
        // Keys are prompt texts exactly as the antonym and synonym mode shows them in
        // ques_tittle_tv1; each value is the text on the right slot.
        ANTONYMS.put("\u201c天\u201d \u7684\u53cd\u4e49\u8bcd\u662f\uff1a", "地");
        ANTONYMS.put("\u201c地\u201d \u7684\u53cd\u4e49\u8bcd\u662f\uff1a", "天");
        ANTONYMS.put("\u201c水\u201d \u7684\u53cd\u4e49\u8bcd\u662f\uff1a", "火");
        ANTONYMS.put("\u201c口\u201d \u7684\u8fd1\u4e49\u8bcd\u662f\uff1a", "嘴");
    }

    @After
    public void tearDown() throws Exception {
        close();
    }

    @Before
    public void setUp() throws Exception {
        install();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume; the short idle lets it load and
        // show its first question.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(50);
        return activity;
    }

    /**
     * unitId, unitIndex and title arrive as given; bookId and the English flag are fixed to the
     * sample book.
     */
    private static Intent fromWordList(Class<? extends Activity> screen, int unitId, int unitIndex, String title) {
        // As WordActivity's test button builds it.
        Intent intent = new Intent(app(), screen);
        intent.putExtra("unitId", unitId);
        intent.putExtra("unitIndex", unitIndex);
        intent.putExtra("unitTittle", title);
        intent.putExtra("bookId", BOOK_ID);
        intent.putExtra("bookLocalPathFlag", EN_FLAG);
        return intent;
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.word_test_viewpager);
    }

    private static View page(Activity activity) {
        ViewPager pager = pager(activity);
        // instantiateItem on a FragmentStatePagerAdapter returns the fragment it already holds for
        // the current position, so this reads the page on screen rather than a new one.
        Fragment fragment = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        return fragment.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first of the four slots whose text equals the answer, or fails the test if no
     * slot shows it.
     */
    private static int slotOf(View page, String answer) {
        for (int i = 0; i < 4; i++) {
            if (answer.equals(text(page, SLOT_TEXTS[i]))) {
                return i;
            }
        }
        throw new AssertionError("no slot shows " + answer);
    }

    private static void chooseMode(Activity activity, int row) {
        // Clicking the first child of the menu's first tab opens its row list; the chosen row is
        // then clicked by position and the screen is given time to rebuild its questions.
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menu);
        ((ViewGroup) menu.getChildAt(0)).getChildAt(0).performClick();
        ListView rows = find(menu, ListView.class).get(0);
        rows.performItemClick(null, row, row);
        idle(50);
    }

    private static String title(MaterialDialog dialog, String text) {
        // Passes only if some view in the dialog's window shows exactly that text.
        assertNotNull("dialog shows " + text, findText(dialog.getWindow().getDecorView(), text));
        return text;
    }

    @Test
    public void wordTestMarksAnswersKeepsErrorFlagsAndScores() {
        // Unit 1 with unitIndex 2 gives four questions.
        WordTestActivity activity = open(WordTestActivity.class, fromWordList(WordTestActivity.class, 1, 2, "Unit1"));
        assertEquals("Unit1", text(activity.getWindow().getDecorView(), R.id.tv_left));
        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        assertEquals("1/4", progress.getText().toString());

        for (int question = 0; question < 4; question++) {
            View page = page(activity);
            String english = text(page, R.id.ques_tittle_tv1);
            int right = slotOf(page, CHINESE.get(english));
            // Only the second question is answered wrong; (right + 1) % 4 is always a different
            // slot, for example slot 3 wraps to slot 0.
            boolean answerWrong = question == 1;
            int chosen = answerWrong ? (right + 1) % 4 : right;
            page.findViewById(SLOTS[chosen]).performClick();
            // The right slot's mark shows whichever slot was clicked.
            assertEquals(View.VISIBLE, page.findViewById(SLOT_ICONS[right]).getVisibility());
            // Clicking an answer writes errorFlag at once: 1 for the wrong answer, 0 for the right
            // ones.
            assertEquals(answerWrong ? 1 : 0, count(EN_FLAG, "SELECT errorFlag FROM en_word WHERE \"index\" = '" + indexOf(english) + "'"));
            // Answering the fourth question ends the test and opens the score dialog, so the loop
            // stops before trying to advance.
            if (question == 3) {
                break;
            }
            // A wrong answer shows next_btn and waits; a right one advances by itself within 1100
            // ms.
            if (answerWrong) {
                assertEquals(View.VISIBLE, page.findViewById(R.id.next_btn).getVisibility());
                page.findViewById(R.id.next_btn).performClick();
            } else {
                idle(1100);
            }
            assertEquals((question + 2) + "/4", progress.getText().toString());
        }
        MaterialDialog score = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Three right of four gives 75.
        title(score, "继续加油喔~ 75分");
        // Counted over the whole table, so the error test covers every flagged word, not only this
        // unit's.
        long errors = count(EN_FLAG, "SELECT count(*) FROM en_word WHERE errorFlag = 1");
        // The positive button starts the error test, with its own progress and title.
        score.getActionButton(DialogAction.POSITIVE).performClick();
        idle(50);
        assertEquals("1/" + errors, progress.getText().toString());
        assertEquals(getString(R.string.all_error_ques), text(activity.getWindow().getDecorView(), R.id.tv_left));

        // Leaving through the back icon finishes the screen with RESULT_OK.
        activity.findViewById(R.id.iv_left).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static String indexOf(String english) {
        // Maps the four Unit 1 words to their row keys by position; any other word gives index -1
        // and throws.
        return new String[]{"w01", "w02", "w03", "w04"}[java.util.Arrays.asList("apple", "banana", "cat", "ice-cream").indexOf(english)];
    }

    private static String getString(int id) {
        return app().getString(id);
    }

    @Test
    public void wordTestModesChineseListeningAndSpelling() {
        WordTestActivity activity = open(WordTestActivity.class, fromWordList(WordTestActivity.class, 1, 2, "Unit1"));
        // Row 1 shows a Chinese prompt and hides the sound icon; row 2 hides the prompt and shows
        // only the sound icon; row 3 shows the spelling area.
        chooseMode(activity, 1);
        View page = page(activity);
        String chinese = text(page, R.id.ques_tittle_tv1);
        assertTrue(CHINESE.containsValue(chinese));
        assertEquals(View.GONE, page.findViewById(R.id.sound_iv).getVisibility());

        chooseMode(activity, 2);
        page = page(activity);
        assertEquals(View.GONE, page.findViewById(R.id.ques_tittle_tv1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sound_iv).getVisibility());

        chooseMode(activity, 3);
        page = page(activity);
        assertEquals(View.VISIBLE, page.findViewById(R.id.spell_linear).getVisibility());
        String word = text(page, R.id.ques_word_tip_tv);
        KeyboardView keyboard = (KeyboardView) page.findViewById(R.id.keyboardView);
        // The keyboard's listener is read through its getter by reflection, so key codes can be
        // sent straight to it.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        keys.onKey('x', null);
        // Typing x and then key code -3 (Keyboard.KEYCODE_CANCEL's value) checks the wrong entry,
        // which reveals the word tip and the answer mark.
        keys.onKey(-3, null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ques_word_tip_tv).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.spell_ans_iv).getVisibility());
        // Key code -5 (Keyboard.KEYCODE_DELETE's value) removes the x, so the field then holds
        // only the letters typed next.
        keys.onKey(-5, null);
        // Only letters are typed, for example ice-cream becomes icecream.
        for (char c : word.replaceAll("[^a-zA-Z]", "").toCharArray()) {
            keys.onKey(c, null);
        }
        assertEquals(word.replaceAll("[^a-zA-Z]", ""), text(page, R.id.wordEt));
        keys.onKey(-3, null);
        // The word stays flagged after the earlier wrong entry, even though the second entry
        // matches.
        assertEquals(1, count(EN_FLAG, "SELECT errorFlag FROM en_word WHERE \"index\" = '" + indexOf(word) + "'"));
    }

    @Test
    public void modeChangeFromTheFifthQuestionAsksFirst() {
        // unitIndex 0 with the all-units title covers the whole book, eight questions.
        WordTestActivity activity = open(WordTestActivity.class, fromWordList(WordTestActivity.class, 1, 0, "全部单元"));
        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        for (int question = 0; question < 4; question++) {
            View page = page(activity);
            page.findViewById(SLOTS[slotOf(page, CHINESE.get(text(page, R.id.ques_tittle_tv1)))]).performClick();
            idle(1100);
        }
        // Four right answers, each followed by the 1100 ms advance, reach the fifth question.
        assertEquals("5/8", progress.getText().toString());
        chooseMode(activity, 1);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        title(ask, "您确定要中断本次测试，更换测试模式重新开始吗？");
        // Declining keeps the current question and leaves the menu on row 0.
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("5/8", progress.getText().toString());
        assertEquals(0, ((DropDownMenu) activity.findViewById(R.id.menu)).getSelectedRow(0));

        // Confirming restarts the test at the first question in the Chinese prompt mode.
        chooseMode(activity, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(50);
        assertEquals("1/8", progress.getText().toString());
        assertTrue(CHINESE.containsValue(text(page(activity), R.id.ques_tittle_tv1)));
    }

    @Test
    public void characterTestAnswersAndErrorTestKeepsTheKind() {
        Intent intent = new Intent(app(), CNWordTestActivity.class);
        // As CNWordActivity's test button builds it, on the 识字 tab with four rows checked.
        intent.putExtra("iKind", 0);
        // The list of row keys limits the test to c01 to c04, so there are four questions.
        intent.putExtra("unitIndex", 0);
        intent.putExtra("unitTittle", "全部单元");
        intent.putExtra("wordIndexList", new String[]{"c01", "c02", "c03", "c04"});
        intent.putExtra("bookId", BOOK_ID);
        intent.putExtra("bookLocalPathFlag", CN_FLAG);
        // Flagged before open, so the error test below can show whether c05 is left out.
        exec(CN_FLAG, "UPDATE cn_word SET errorFlag = 1 WHERE \"index\" = 'c05'");
        CNWordTestActivity activity = open(CNWordTestActivity.class, intent);
        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        assertEquals("1/4", progress.getText().toString());

        View page = page(activity);
        String pinyin = text(page, R.id.ques_tittle_tv1);
        // A wrong slot for the pinyin prompt shows next_btn and flags that character.
        int right = slotOf(page, CHARACTERS.get(pinyin));
        page.findViewById(SLOTS[(right + 1) % 4]).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.next_btn).getVisibility());
        // The row is found by the pinyin of the question's key, since the prompt shows pinyin.
        assertEquals(1, count(CN_FLAG, "SELECT errorFlag FROM cn_word WHERE pinyin = (SELECT pinyin FROM cn_word WHERE \"index\" = '"
                + new String[]{"c01", "c02", "c03", "c04"}[java.util.Arrays.asList("tiān", "dì", "rén", "shuǐ").indexOf(pinyin)] + "')"));
        page.findViewById(R.id.next_btn).performClick();
        assertEquals("2/4", progress.getText().toString());

        // Row 1 asks for a character's stroke count; the right slot shows the strokeNum from the
        // database as text.
        chooseMode(activity, 1);
        page = page(activity);
        String character = text(page, R.id.ques_tittle_tv1);
        int strokes = (int) count(CN_FLAG, "SELECT strokeNum FROM cn_word WHERE \"index\" = '"
                + new String[]{"c01", "c02", "c03", "c04"}[java.util.Arrays.asList("天", "地", "人", "水").indexOf(character)] + "'");
        page.findViewById(SLOTS[slotOf(page, String.valueOf(strokes))]).performClick();
        idle(1100);
        assertEquals("2/4", progress.getText().toString());

        // The 识字 error test leaves out the 写字-only error word c05.
        activity.findViewById(R.id.iv_error).performClick();
        // The error list counts only flagged rows with isShizi = 1, as checked against the
        // database here.
        idle(50);
        assertEquals("1/" + count(CN_FLAG, "SELECT count(*) FROM cn_word WHERE errorFlag = 1 AND isShizi = 1"), progress.getText().toString());

        // Antonyms and synonyms: the right slot shows the antonym (or synonym) itself.
        chooseMode(activity, 4);
        page = page(activity);
        String answer = ANTONYMS.get(text(page, R.id.ques_tittle_tv1));
        int slot = slotOf(page, answer);
        page.findViewById(SLOTS[slot]).performClick();
        // A right answer marks its slot and leaves next_btn hidden.
        assertEquals(View.VISIBLE, page.findViewById(SLOT_ICONS[slot]).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.next_btn).getVisibility());
    }

    @Test
    public void aQuestionWithoutAudioPlaysNoEarlierClip() {
        WordTestActivity words = open(WordTestActivity.class, fromWordList(WordTestActivity.class, 1, 2, "Unit1"));
        // The screen's private player, read by reflection so its state can be checked after the
        // switch.
        android.media.MediaPlayer player = ReflectionHelpers.getField(words, "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        // The first question's 100 ms clip has finished.
        idle(200); // the first question's clip has played
        // Every word loses its clip and is flagged, so the error test opened next starts on a
        // question without audio, and the player must stay stopped.
        exec(EN_FLAG, "UPDATE en_word SET audioE = NULL, errorFlag = 1");
        words.findViewById(R.id.iv_error).performClick();
        idle(50);
        assertFalse(player.isPlaying());

        // The same check on the character screen, opened without a unit title.
        Intent intent = new Intent(app(), CNWordTestActivity.class);
        intent.putExtra("iKind", 0);
        intent.putExtra("unitIndex", 0);
        intent.putExtra("wordIndexList", new String[]{"c01", "c02", "c03", "c04"});
        intent.putExtra("bookId", BOOK_ID);
        intent.putExtra("bookLocalPathFlag", CN_FLAG);
        CNWordTestActivity characters = open(CNWordTestActivity.class, intent);
        player = ReflectionHelpers.getField(characters, "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        idle(200);
        exec(CN_FLAG, "UPDATE cn_word SET audioE = NULL, errorFlag = 1");
        characters.findViewById(R.id.iv_error).performClick();
        idle(50);
        assertFalse(player.isPlaying());
    }

    @Test
    public void sentenceTestLeftWithinASecondOfARightAnswer() {
        org.robolectric.android.controller.ActivityController<SentenceTestActivity> controller =
                Robolectric.buildActivity(SentenceTestActivity.class, fromWordList(SentenceTestActivity.class, 2, 3, "Unit2")).setup();
        idle(50);
        View page = page(controller.get());
        page.findViewById(SLOTS[slotOf(page, CHINESE.get(text(page, R.id.ques_tittle_tv1)))]).performClick();
        // Tears the screen down right after a right answer, before its advance delay ends; idling
        // past the delay then makes the test fail if the posted advance throws.
        controller.pause().stop().destroy();
        idle(1100); // the advance to the next question is dropped with the screen
    }

    @Test
    public void sentenceTestChoicesFillInAndScore() {
        SentenceTestActivity activity = open(SentenceTestActivity.class, fromWordList(SentenceTestActivity.class, 2, 3, "Unit2"));
        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        // Unit 2 with unitIndex 3 has two sentences.
        assertEquals("1/2", progress.getText().toString());
        for (int question = 0; question < 2; question++) {
            View page = page(activity);
            String english = text(page, R.id.ques_tittle_tv1);
            page.findViewById(SLOTS[slotOf(page, CHINESE.get(english))]).performClick();
            idle(1100);
        }
        MaterialDialog score = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Two right of two gives 100.
        title(score, "太棒了~ 100分");
        score.getActionButton(DialogAction.POSITIVE).performClick();
        idle(50);

        // The next mode, Chinese to English.
        View page = page(activity);
        // The prompt is now Chinese.
        assertTrue(CHINESE.containsValue(text(page, R.id.ques_tittle_tv1)));

        chooseMode(activity, 3);
        page = page(activity);
        String prompt = text(page, R.id.ques_tittle_tv1);
        String answer = prompt.startsWith("＿＿") ? "I" : "Wash";
        assertTrue(prompt, prompt.equals("＿＿I have an egg.") || prompt.equals("Wash your hands."));
        // Choosing the slot after the right one flags exactly one Unit 2 sentence.
        page.findViewById(SLOTS[(slotOf(page, answer) + 1) % 4]).performClick();
        assertEquals(1, count(EN_FLAG, "SELECT count(*) FROM en_sentence WHERE errorFlag = 1 AND unitId = 2"));
        assertEquals("Unit2", text(activity.getWindow().getDecorView(), R.id.tv_left));
    }
}
