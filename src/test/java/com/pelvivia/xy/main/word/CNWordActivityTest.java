/*
 * Exercises CNWordActivity's character list against the book database and audio that
 * WordBookFixture installs. The tests cover its tabs, error-set badge, catalog popup, dictation of
 * checked rows through CNWordPlayService and the settings popup. setUp installs the fixture and
 * binds the play service before any activity opens, and tearDown closes it. Helpers open the
 * activity for a kind, read rows by building adapter views directly and switch tabs by checking a
 * RadioButton. Playback timing is driven with the fixture's idle.
 */
package com.pelvivia.xy.main.word;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivia.xy.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.pelvivia.xy.main.word.WordBookFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CNWordActivityTest {
    /**
     * The play service the tests query for playing state, pause delay and repeat count.
     */
    private CNWordPlayService service;

    @After
    public void tearDown() throws Exception {
        close();
    }

    @Before
    public void setUp() throws Exception {
        install();
        service = bindable(CNWordPlayService.class);
    }

    private CNWordActivity open(int kind) {
        CNWordActivity activity = Robolectric.buildActivity(CNWordActivity.class,
                pageIntent(CNWordActivity.class, CN_FLAG, kind, -1)).setup().get();
        // idle(50) lets work posted during setup finish before the test reads views.
        idle(50);
        return activity;
    }

    private static ListView list(CNWordActivity activity) {
        return (ListView) activity.findViewById(R.id.listview_menu_list);
    }

    private static View row(CNWordActivity activity, int position) {
        ListView list = list(activity);
        // getView with a null convertView builds a fresh row from the adapter, so rows that are
        // off screen can still be read and their check boxes clicked.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tab(CNWordActivity activity, int index) {
        ((RadioButton) ((ViewGroup) activity.findViewById(R.id.top_tab_bar)).getChildAt(index)).setChecked(true);
    }

    @Test
    public void listsTheCharactersOfTheKindWithTabsBadgeAndErrorSet() {
        CNWordActivity activity = open(0);
        // Kind 0 lists six characters. The select-all label counts checked rows, so 全选(6) means
        // every row starts checked.
        assertEquals(6, list(activity).getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("tiān", text(first, R.id.listview_item_left1));
        assertEquals("天", text(first, R.id.listview_item_left2));
        assertEquals("[词] 天空", text(first, R.id.listview_item_right1));
        assertEquals("[句] 天空很蓝。", text(first, R.id.listview_item_right2));
        assertEquals("全选(6)", ((TextView) activity.findViewById(R.id.selectAll_btn)).getText().toString());
        TextView badge = find(activity.getWindow().getDecorView(), com.pelvivia.xy.main.util.BadgeView.class).get(0);
        // The badge shows the size of the error set: 2 on the first tab and 1 once tab 1 is shown.
        assertEquals("2", badge.getText().toString());

        // The error icon narrows the list to just those two rows.
        activity.findViewById(R.id.iv_error).performClick();
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("地", text(row(activity, 0), R.id.listview_item_left2));

        tab(activity, 1);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("口", text(row(activity, 0), R.id.listview_item_left2));
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void catalogSelectsALessonAndTheTestGetsItsUnit() {
        CNWordActivity activity = open(0);
        ExpandableListView catalog = openCatalog(activity);
        assertEquals(4, catalog.getExpandableListAdapter().getGroupCount());
        // Group 3, child 0 is the lesson titled 3 口耳目; selecting it leaves two rows.
        clickChild(catalog, 3, 0);
        assertEquals("3 口耳目", ((TextView) activity.findViewById(R.id.tv_menu_catalog_title)).getText().toString());
        assertEquals(2, list(activity).getAdapter().getCount());

        // The catalog is rebuilt after a tab switch; the lesson stays in unit 2.
        tab(activity, 1);
        tab(activity, 0);
        openCatalog(activity);
        // The popup is reopened and dismissed without a choice, so the earlier selection holds.
        // The test intent then carries unitIndex 3, kind 0 and c06 and c07, the ids of the
        // lesson's two rows.
        shadowOf(app()).getLatestPopupWindow().dismiss();
        activity.findViewById(R.id.test_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CNWordTestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("unitIndex", -1));
        assertEquals(0, started.getIntExtra("iKind", -1));
        assertEquals(Arrays.asList("c06", "c07"), Arrays.asList(started.getStringArrayExtra("wordIndexList")));
    }

    @Test
    public void catalogUnitLoadsThatUnitWhenTheKindLeavesAUnitOut() {
        // These updates change which units kind 1 lists. With unit 1 left out, its catalog has
        // three groups.
        exec(CN_FLAG, "UPDATE cn_word SET isXiezi = 0 WHERE unitId = 1");
        exec(CN_FLAG, "UPDATE cn_word SET isXiezi = 1 WHERE unitId = 2");
        CNWordActivity activity = open(1);
        ExpandableListView catalog = openCatalog(activity);
        assertEquals(3, catalog.getExpandableListAdapter().getGroupCount());
        View group = catalog.getExpandableListAdapter().getGroupView(2, false, null, catalog);
        // Checking a group's box, rather than a child, loads the whole unit: three rows, titled
        // 第2单元.
        find(group, CheckBox.class).get(0).performClick();
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("口", text(row(activity, 0), R.id.listview_item_left2));
        assertEquals("第2单元", ((TextView) activity.findViewById(R.id.tv_menu_catalog_title)).getText().toString());
    }

    private static ExpandableListView openCatalog(CNWordActivity activity) {
        activity.findViewById(R.id.menu_catalog).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ExpandableListView) popup.getContentView().findViewById(R.id.lv_menu);
    }

    private static void clickChild(ExpandableListView catalog, int group, int child) {
        catalog.expandGroup(group);
        // A child gets a flat list position only once its group is expanded. The packed child
        // position is converted to that flat index for performItemClick.
        int flat = catalog.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        catalog.performItemClick(null, flat, 0);
    }

    @Test
    public void selectionTapAndDictationOfTheCheckedRows() {
        CNWordActivity activity = open(0);
        View selectAll = activity.findViewById(R.id.selectAll_btn);
        // Select-all toggles: with every row checked, one click unchecks them all, and play and
        // test then only show their warning toasts.
        selectAll.performClick();
        assertEquals("全选(0)", ((TextView) selectAll).getText().toString());
        activity.findViewById(R.id.play_btn).performClick();
        assertEquals("请先勾选听写内容！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.test_btn).performClick();
        assertEquals("请先勾选要测试的生字或词语！", ShadowToast.getTextOfLatestToast());

        find(row(activity, 1), CheckBox.class).get(0).performClick();
        find(row(activity, 4), CheckBox.class).get(0).performClick();
        assertEquals("全选(2)", ((TextView) selectAll).getText().toString());

        ListView list = list(activity);
        // Tapping row 0 plays it on the service even though that row is not checked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(service.isPlaying());

        TextView progress = (TextView) activity.findViewById(R.id.progressTipTv);
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(activity.playing);
        assertEquals("1/2", progress.getText().toString());
        // Dictation of the two checked rows starts at 1/2, with the default 3000 ms gap between
        // rows.
        assertEquals(3000, service.getPauseDelay());
        // The first clip lasts 100 ms, then the 3 s gap; the second is playing at 3150 ms.
        idle(3150);
        assertEquals("2/2", progress.getText().toString());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss of audio focus pauses dictation and regaining it resumes. The remaining
        // row and gap then finish within 3400 ms, ending with the 本次听写结束 toast.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.playing);
        idle(3400);
        assertEquals("本次听写结束", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.playing);

        activity.findViewById(R.id.play_btn).performClick();
        idle(1500); // in the gap after the first row
        activity.findViewById(R.id.play_btn).performClick(); // starts again at the first row
        idle(2500);
        // Pressing play again restarts the timing: 2500 ms later the first row is still current,
        // and 1000 ms after that the second one is.
        assertEquals("1/2", progress.getText().toString());
        idle(1000);
        assertEquals("2/2", progress.getText().toString());
    }

    @Test
    public void chineseOnlyDictationPlaysRowsWithoutEnglishAudio() {
        // Every clip is moved from audioE to audioCh. Under play type 2 the rows still advance at
        // the same pace, reaching 2/6 at 3150 ms, as the two-row case does.
        exec(CN_FLAG, "UPDATE cn_word SET audioCh = audioE, audioE = NULL");
        CNWordActivity activity = open(0);
        service.setPlayType(2);
        activity.findViewById(R.id.play_btn).performClick(); // every row is checked
        idle(3150);
        assertEquals("2/6", ((TextView) activity.findViewById(R.id.progressTipTv)).getText().toString());
    }

    @Test
    public void settingsSetTheGapAndRepeatsOfTheDictation() {
        CNWordActivity activity = open(0);
        activity.findViewById(R.id.menu_set).performClick();
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        // The settings popup opens with content_ll hidden.
        assertEquals(View.GONE, content.findViewById(R.id.content_ll).getVisibility());
        ((SeekBar) content.findViewById(R.id.span_seekBar)).setProgress(4);
        ((SeekBar) content.findViewById(R.id.repet_seekBar)).setProgress(1);
        // Seek progress is offset by one: span 4 gives 5秒 and a 5000 ms pause, and repeat 1 gives
        // a repeat count of 2, checked once play is pressed.
        assertEquals("5秒", text(content, R.id.spanTv));
        assertEquals(5000, service.getPauseDelay());
        activity.findViewById(R.id.play_btn).performClick();
        assertEquals(2, service.getRepeatCount());
    }
}
