/*
 * Robolectric tests that drive WordActivity, the word and sentence list screen, over the sample
 * book that WordBookFixture copies in before each test and closes after it. Each test may first
 * change the database with exec, then opens the screen with the page intent and lets the main
 * looper run. It then works the screen through clicks, touch events, the settings popup, audio
 * focus and call-state changes. Checks cover list rows, badges, progress text, the result or
 * started intent, and the WordPlayService instance the screen binds to.
 */
package com.pelvivia.xy.main.word;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.util.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.pelvivia.xy.main.word.WordBookFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordActivityTest {
    /**
     * The same instance bindable registers for bindService, so the getters on it show what the
     * screen asked the service to do.
     */
    private WordPlayService service;

    @After
    public void tearDown() throws Exception {
        // Closes the databases opened during the test so that the next test's install starts from
        // fresh copies of the book files.
        close();
    }

    @Before
    public void setUp() throws Exception {
        // install runs first because it clears preferences, copies the book files and sets the 100
        // ms clip length that the timing checks below rely on.
        install();
        // Registered before any test opens the screen, so the screen's bindService call receives
        // this instance.
        service = bindable(WordPlayService.class);
    }

    /**
     * kind and unitCurIndex travel as iKind and UnitCurIndex; in these tests -1 lists the whole
     * book (8 words from apple) and 2 lists one unit (4 words from egg).
     */
    private WordActivity open(int kind, int unitCurIndex) {
        ActivityController<WordActivity> controller = Robolectric.buildActivity(WordActivity.class,
                pageIntent(WordActivity.class, EN_FLAG, kind, unitCurIndex)).setup();
        // Runs the work the screen posts while starting, such as loading the list and the badge,
        // before callers inspect it.
        idle(50);
        return controller.get();
    }

    private static ListView list(WordActivity activity) {
        return (ListView) activity.findViewById(R.id.listview_menu_list);
    }

    private static String row(WordActivity activity, int position, int id) {
        ListView list = list(activity);
        // Builds a new row view from the adapter rather than reading a laid-out child, so any
        // position can be read whether or not it is on screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheBookWordsDecryptedWithTabsBadgeAndErrorSet() {
        WordActivity activity = open(0, -1);
        assertEquals(8, list(activity).getAdapter().getCount());
        assertEquals("apple", row(activity, 0, R.id.listview_item_word));
        assertEquals("/ˈæpl/", row(activity, 0, R.id.listview_item_evo));
        assertEquals("苹果", row(activity, 0, R.id.listview_item_chinese));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_tab_bar).getVisibility());
        // The first BadgeView in the window is the error badge; its count of 2 matches the two
        // rows the error list shows below.
        BadgeView badge = find(activity.getWindow().getDecorView(), BadgeView.class).get(0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // The error icon switches the list to the words flagged as errors, 2 rows starting with
        // banana.
        activity.findViewById(R.id.iv_error).performClick();
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("banana", row(activity, 0, R.id.listview_item_word));

        // The sentence tab lists the sentences, with their own badge count.
        ((RadioButton) ((android.view.ViewGroup) activity.findViewById(R.id.top_tab_bar)).getChildAt(1)).setChecked(true);
        assertEquals("This is a cat.", row(activity, 0, R.id.listview_item_word));
        // The same badge now shows 1, the count for the sentence tab.
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void unitFromThePageShowsThatUnitInSequence() {
        WordActivity activity = open(0, 2);
        assertEquals(4, list(activity).getAdapter().getCount());
        assertEquals("egg", row(activity, 0, R.id.listview_item_word));
    }

    @Test
    public void sentenceOnlyBookShowsItsSentences() {
        // Runs before open because the screen reads the book when it starts; with only w01 left
        // the tab bar is hidden and the list shows the four sentences.
        exec(EN_FLAG, "DELETE FROM en_word WHERE \"index\" <> 'w01'");
        WordActivity activity = open(0, -1);
        assertEquals(View.GONE, activity.findViewById(R.id.top_tab_bar).getVisibility());
        assertEquals(4, list(activity).getAdapter().getCount());
        assertEquals("I like apples.", row(activity, 0, R.id.listview_item_word));
    }

    @Test
    public void tapPlaysTheRowAndSwipeGoesToItsPage() {
        WordActivity activity = open(0, -1);
        ListView list = list(activity);
        // Clicks the third row with its own view, position and id, as a tap on it would.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(service.isPlaying());

        // A left swipe on the first row reveals its menu button; clicking it finishes the screen
        // with curPage 3 and iKind 0 in the result.
        View menuButton = swipe(activity, 0);
        menuButton.performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(WordActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, result.getIntExtra("curPage", -1));
        assertEquals(0, result.getIntExtra("iKind", -1));
    }

    @Test
    public void swipeOnARowNotInTheTextSaysSo() {
        // A pageNum of 0 on the first word makes its button show a toast and keep the screen open.
        exec(EN_FLAG, "UPDATE en_word SET pageNum = 0 WHERE \"index\" = 'w01'");
        WordActivity activity = open(0, -1);
        swipe(activity, 0).performClick();
        assertFalse(activity.isFinishing());
        assertEquals("课文中未出现", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Swipes the row left and returns its revealed menu button.
     */
    private View swipe(WordActivity activity, int position) {
        ListView list = list(activity);
        View row = list.getChildAt(position);
        // The vertical centre of the row, so every event of the gesture lands on the same row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture starts 10 px from the right edge and moves left through the middle to 10 px,
        // over 60 ms, so the list reads it as a swipe and not a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y, 0));
        // A positive scrollX shows the row content has moved left; findText then returns the
        // revealed button, or null if no view shows that text.
        assertTrue(row.getScrollX() > 0);
        return findText(row, "转到课文");
    }

    @Test
    public void dictationPlaysTheListWithItsControlsAndPausesForFocusLossAndCalls() {
        WordActivity activity = open(0, -1);
        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        activity.findViewById(R.id.play_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.word_play_ll).getVisibility());
        assertTrue(activity.playing);
        // Play starts the dictation at the first of the 8 words and shows the playback panel.
        assertEquals("1/8", progress.getText().toString());
        // English, Chinese, then the 3 s gap the settings row names, then the next word.
        assertEquals("顺序 中/英文 间隔3秒 重复1次", ((TextView) activity.findViewById(R.id.tv_menu_set_title)).getText().toString());
        assertEquals(3000, service.getInterval());
        // 100 ms of English plus 100 ms of Chinese plus the 3000 ms gap is 3200 ms, so after 3400
        // ms the second word is playing.
        idle(3400);
        assertEquals("2/8", progress.getText().toString());

        activity.findViewById(R.id.next_btn).performClick();
        assertEquals("3/8", progress.getText().toString());
        activity.findViewById(R.id.prev_btn).performClick();
        assertEquals("2/8", progress.getText().toString());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the screen's latest focus request, called directly to simulate focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a regain resumes, at the same word, 2/8.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.playing);
        assertEquals("2/8", progress.getText().toString());

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The PHONE_STATE broadcast is delivered by idling before the call state changes; going
        // off-hook pauses and returning to idle resumes.
        activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle(10);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(activity.playing);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(activity.playing);

        // The pause button stops both the screen's flag and the service.
        activity.findViewById(R.id.play_pause_btn).performClick();
        assertFalse(activity.playing);
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.close_btn).performClick();
        // Idles long enough for the panel to close before checking that it is gone.
        idle(600);
        assertEquals(View.GONE, activity.findViewById(R.id.word_play_ll).getVisibility());
    }

    @Test
    public void aPauseOrAStartInTheGapLeavesOneChain() {
        WordActivity activity = open(0, -1);
        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        activity.findViewById(R.id.play_btn).performClick();
        // The first word's two clips end at 200 ms, so at 1500 ms the dictation is waiting in its
        // gap, which would end at 3200 ms.
        idle(1500); // in the 3 s gap after the first word
        service.togglePause(); // nothing is playing: nothing restarts
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.play_btn).performClick(); // the dictation starts again at the first word
        // 4000 ms after the first start, the first chain would already have moved on; 1/8 shows
        // that only the restarted chain remains.
        idle(2500);
        assertEquals("1/8", progress.getText().toString());
        // 3500 ms after the restart is past its 200 ms of clips and 3000 ms gap, so the second
        // word shows.
        idle(1000);
        assertEquals("2/8", progress.getText().toString());
    }

    @Test
    public void chineseOnlyDictationPlaysWordsWithoutEnglishAudio() {
        // Without any English clip the dictation must still step through the words on time.
        exec(EN_FLAG, "UPDATE en_word SET audioE = NULL");
        WordActivity activity = open(0, -1);
        activity.findViewById(R.id.menu_set).performClick();
        // The third button of content_sg in the settings popup is the Chinese-only choice named in
        // the test; dismissing the popup applies it.
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        ((RadioButton) ((android.view.ViewGroup) content.findViewById(R.id.content_sg)).getChildAt(2)).setChecked(true);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        activity.findViewById(R.id.play_btn).performClick();
        // 3400 ms reaches the second word, as in the full dictation, so a missing English clip
        // does not stall the chain.
        idle(3400);
        assertEquals("2/8", ((TextView) activity.findViewById(R.id.progressTipTv)).getText().toString());
        assertTrue(activity.playing);
    }

    @Test
    public void settingsAreSavedAndSentToTheService() {
        WordActivity activity = open(0, -1);
        activity.findViewById(R.id.menu_set).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View content = popup.getContentView();
        ((SeekBar) content.findViewById(R.id.span_seekBar)).setProgress(4);
        ((SeekBar) content.findViewById(R.id.repet_seekBar)).setProgress(1);
        ((RadioButton) ((android.view.ViewGroup) content.findViewById(R.id.order_sg)).getChildAt(1)).setChecked(true);
        ((RadioButton) ((android.view.ViewGroup) content.findViewById(R.id.content_sg)).getChildAt(1)).setChecked(true);
        // Span progress 4 reads as 5 s and a 5000 ms interval, one second more than the progress
        // (the default 3 s title matches progress 2); repeat progress 1 gives 2 repeats.
        assertEquals("5秒", ((TextView) content.findViewById(R.id.spanTv)).getText().toString());
        assertEquals(5000, service.getInterval());
        // The order choice is saved to preferences at once, while the popup is still open.
        assertEquals(1, PrefsUtil.getInt(activity, "Word_Voice_Order_Kind", 0));
        popup.dismiss();
        // The settings row title is rebuilt from the four choices: random order, English, 5 s, 2
        // repeats.
        assertEquals("随机 英文 间隔5秒 重复2次", ((TextView) activity.findViewById(R.id.tv_menu_set_title)).getText().toString());

        // English only: the dictation plays only English clips, each twice.
        activity.findViewById(R.id.play_btn).performClick();
        // Play mode and repeat count are checked on the service once the dictation has started.
        assertEquals(1, service.getPlayMode());
        assertEquals(2, service.getRepeatCount());
    }

    @Test
    public void testButtonOpensTheTestOfTheShownKindAndUnit() {
        // The screen was opened with bookId 1005 (1000 + BOOK_ID) and UnitCurIndex 2, but the test
        // intent carries bookId 5, unitId 2 and unitIndex 3.
        WordActivity activity = open(0, 2);
        activity.findViewById(R.id.test_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordTestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("unitId", -1));
        assertEquals(3, started.getIntExtra("unitIndex", -1));
        assertEquals("Unit2", started.getStringExtra("unitTittle"));
        assertEquals(BOOK_ID, started.getIntExtra("bookId", -1));
        assertEquals(EN_FLAG, started.getStringExtra("bookLocalPathFlag"));

        ((RadioButton) ((android.view.ViewGroup) activity.findViewById(R.id.top_tab_bar)).getChildAt(1)).setChecked(true);
        activity.findViewById(R.id.test_btn).performClick();
        // On the sentence tab the same button starts SentenceTestActivity.
        assertEquals(SentenceTestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}


