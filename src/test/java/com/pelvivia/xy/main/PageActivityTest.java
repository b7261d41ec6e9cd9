/*
 * Drives the page reader under Robolectric with native graphics. setUp binds a real
 * MusicPlayService whose MediaPlayer shadow reports every source as 20 s long, and writes voice
 * and page-image files into the book folder. open saves a downloaded book, lets onCreate run,
 * undoes the finish and then replays the remaining start-up steps by reflection with fixed
 * sentence rects and a one-unit catalog. Each test then taps page points or clicks the reader's
 * buttons and popups, and checks the player's state and position, view visibility, stored settings
 * or saved drawings. tearDown destroys the activity only when a test has not already done so.
 */
package com.pelvivia.xy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelvivia.xy.main.activity.WebViewActivity;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.voice_draw.DoodleView;
import com.pelvivia.xy.main.voice_draw.MusicPlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The page reader. Its config plist has a blank file name (PageActivity:1935), so onCreate finds
 * the book and then finishes; each test runs the rest of loadSettings with the rects and catalog
 * that the (also blank-named) rects and catalog plists would give, then drives the screen through
 * its own views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageActivityTest {
    /**
     * Names the book's folder under the app file dir, both in the paths written by setUp and as
     * the Book's last constructor argument.
     */
    private static final String FLAG = "x3t1"; // an English book: subtitles and language row shown

    private Application app;
    /**
     * Shadow of the bound service's own MediaPlayer field, so assertions see exactly what the
     * reader asked the service to play.
     */
    private ShadowMediaPlayer player;
    /**
     * Both are set by open and stay null until a test calls it; tearDown relies on reader being
     * null when nothing was opened.
     */
    private ActivityController<PageActivity> controller;
    private PageActivity reader;

    @Before
    public void setUp() throws Exception {
        testsupport.AppState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // MediaInfo(20000, 0) gives every data source a 20000 ms duration and no preparation
        // delay, so seeks to 1201 or 2501 ms land inside the media and playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(20000, 0);
            }
        });
        // The service is created first and its binder registered for bindService, so when the
        // reader binds MusicPlayService it gets this same instance and the player read here.
        MusicPlayService service = Robolectric.setupService(MusicPlayService.class);
        player = shadowOf((android.media.MediaPlayer) get(MusicPlayService.class, service, "mediaPlayer"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayService.class), service.onBind(null));
        // Voices: a tap reads <book>/<blank folder>/<n>.mp3 (PageActivity:750), continuous
        // reading <book>/v/<n>.mp3 (MusicPlayService:297).
        String bookDir = FileUtil.getFileDir(app) + FLAG + File.separator;
        // Two voices serve taps and two serve continuous reading; each is a tiny file beginning
        // with the letters ID3, and the shadow player never decodes it.
        for (String voice : new String[]{"0.mp3", "1.mp3", "v/0.mp3", "v/1.mp3"}) {
            write(bookDir + voice, new byte[]{'I', 'D', '3', 3});
        }
        // Page images: the fragment reads <book>/p/<n>.jpg, the download check looks for
        // <book>/<blank folder>/<n>.jpg (PageActivity:900).
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A 60 x 80 white JPEG is written for pages 0 to 7, enough for the eight-page book in the
        // lock test.
        Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (int i = 0; i < 8; i++) {
            write(bookDir + "p" + File.separator + i + ".jpg", jpeg.toByteArray());
            write(bookDir + i + ".jpg", jpeg.toByteArray());
        }
    }

    @After
    public void tearDown() {
        // A test that destroys and reopens replaces reader, so this check always looks at the
        // latest activity and skips one already destroyed.
        if (reader != null && !reader.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    private static void write(String path, byte[] data) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static PageActivity.PageRect rect(float left, float top, float start, float split, float end, String text) {
        // Every rect gets the same 400 by 100 size; start, split and end are seconds, and a split
        // of 0 marks a sentence read in one piece. For example, the first sample rect at (100,
        // 100) contains the tap point (300, 150).
        return new PageActivity.PageRect(left, top, 400, 100, start, split, end, text);
    }

    /** Page 0: a rect read in two halves, then a plain one; page 1: one rect; page 2: none. */
    private static List<List<PageActivity.PageRect>> sampleRects() {
        // Page 2 is left empty so the page-turn test can see the notice shown for a page with no
        // sentences.
        List<List<PageActivity.PageRect>> pages = new ArrayList<List<PageActivity.PageRect>>();
        pages.add(new ArrayList<PageActivity.PageRect>(Arrays.asList(
                rect(100, 100, 0.0f, 1.2f, 2.5f, "Hello"),
                rect(100, 400, 2.5f, 0f, 4.0f, ""))));
        pages.add(new ArrayList<PageActivity.PageRect>(Arrays.asList(rect(100, 100, 0.5f, 0f, 1.5f, "Page two"))));
        pages.add(new ArrayList<PageActivity.PageRect>());
        return pages;
    }

    /**
     * pageCount may exceed the three rect pages (the page test uses 4) and lastPage is the page
     * the pager opens on; saveOrUpdate lets a test reopen the same id without a second row.
     */
    private PageActivity open(int bookId, int pageCount, int lastPage, String pointUrl) throws Exception {
        Book book = new Book(bookId, "Sample", "", "", "", "", "", FLAG);
        book.setPageCount(pageCount);
        book.setLastPage(lastPage);
        book.setPointURL(pointUrl);
        book.setZipVerCodeLocal(0);
        book.setDownFlag(2);
        MyApplication.getInstance().getDb().saveOrUpdate(book);

        Intent intent = new Intent(app, PageActivity.class).putExtra("BookID", bookId);
        controller = Robolectric.buildActivity(PageActivity.class, intent).create();
        reader = controller.get();
        assertEquals(bookId, (int) reader.book.getId());
        assertTrue("the blank config plist name ends the start", reader.isFinishing());

        set(Activity.class, reader, "mFinished", false);
        reader.pageRects = sampleRects();
        // The reader's own catalog list is filled in place. The text after '#' in a lesson name is
        // what the catalog row shows as "-2" for "Lesson 2#2".
        List<PageActivity.UnitGroup> units = get(PageActivity.class, reader, "units");
        PageActivity.UnitGroup unit = new PageActivity.UnitGroup(0, "Unit 1");
        unit.addLesson(0, "Lesson 1#0");
        unit.addLesson(1, "Lesson 2#2");
        units.add(unit);
        // The private steps are called in the order start-up uses them: the pager is built for
        // lastPage before views and the service are bound, and the highlight rect is reset before
        // the pager moves to that page.
        call(reader, "initViewPager", lastPage);
        call(reader, "bindViews");
        call(reader, "bindMusicService");
        reader.resetRoundRect();
        reader.viewPager.setCurrentItem(lastPage);
        controller.start().resume().visible();
        reader.refreshPage(lastPage, false); // as the handler does once the rects are loaded
        // Runs posted main-looper work such as the service connection and fragment creation before
        // any test assertion.
        idle();
        return reader;
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // Looks only at fields declared on the given class, not inherited ones, which is why
        // mFinished is looked up on Activity.class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private static void call(Object target, String name, Object... args) throws Exception {
        // Picks the first declared method with that name and argument count, unboxing arguments
        // such as lastPage; overloads of equal arity are not told apart, and no match throws
        // NoSuchMethodException.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's timer thread and the main looper run until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each moving looper time 100 ms and sleeping 20 ms of real time so
        // the service's timer thread can run, about 40 s of looper time in all; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps at the page point (x, y) of the SCRX x SCRY page, as PageDetailFragment reports it. */
    private void tap(float x, float y) {
        // Page points are turned into fractions of the book's SCRX x SCRY page, with the whole
        // pager as the displayed rect at scale 1, so tap(300, 150) reports (300 / SCRX, 150 /
        // SCRY).
        float width = reader.viewPager.getWidth();
        float height = reader.viewPager.getHeight();
        reader.onPhotoTapped(x / reader.book.SCRX, y / reader.book.SCRY, width, height,
                new RectF(0, 0, width, height), 1.0f);
        idle();
    }

    /** Playing from the segment start (ms); the highlight's animation moves the clock on a little. */
    private void assertPlaysFrom(int startMs) {
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Accepts positions from startMs up to startMs + 499; for example, assertPlaysFrom(1201)
        // passes for any raw position from 1201 to 1700.
        int position = player.getCurrentPositionRaw();
        assertTrue("position " + position, position >= startMs && position < startMs + 500);
    }

    private View view(int id) {
        return reader.findViewById(id);
    }

    private View popupView(int id) {
        // Reads the most recently shown popup, so a test must first open the settings, catalog or
        // brush popup it means to use.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    // ---- jobs ----

    @Test
    public void unreadableUnitsAndRectsPlistsEndTheirLoaderAndCloseTheReader() throws Exception {
        open(1001, 3, 0, "");
        // Both loaders are run on a plain thread; the private inner constructor takes the
        // enclosing reader plus a reader argument, and join waits at most 5 s before the loader's
        // liveness is checked.
        for (String task : new String[]{"LoadUnitsTask", "LoadRectsTask"}) {
            set(Activity.class, reader, "mFinished", false);
            java.lang.reflect.Constructor<?> make = Class.forName(PageActivity.class.getName() + "$" + task)
                    .getDeclaredConstructor(PageActivity.class, PageActivity.class);
            make.setAccessible(true);
            Thread loader = new Thread((Runnable) make.newInstance(reader, reader));
            loader.setDaemon(true);
            loader.start();
            loader.join(5000);
            assertFalse(task, loader.isAlive());
            assertTrue(task, reader.isFinishing());
        }
    }

    @Test
    public void tapReadsTheSentenceHalvesWithHighlightAndSubtitle() throws Exception {
        open(1001, 3, 0, "");
        PageDetailFragment first = null;
        // The pager's fragment manager may also hold neighbouring pages, so the first page is
        // chosen by its IMAGE_POS argument.
        for (android.support.v4.app.Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageDetailFragment && fragment.getArguments().getInt("IMAGE_POS") == 0) {
                first = (PageDetailFragment) fragment;
            }
        }
        final android.widget.ImageView pageImage = (android.widget.ImageView) first.getView().findViewById(R.id.imageView);
        runUntil(() -> pageImage.getDrawable() != null); // the page image from the book folder

        // The point falls inside page 0's first rect, which starts at 0.0 s and splits at 1.2 s,
        // so the second tap plays from 1201.
        tap(300, 150);
        assertPlaysFrom(1); // rect start 0.0 s, first half
        assertEquals(View.VISIBLE, view(R.id.round_rect_btn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.subtitle_layout).getVisibility());
        assertEquals("Hello", ((TextView) view(R.id.subtitle_tv)).getText().toString());

        tap(300, 150); // the same sentence again: its second half
        assertPlaysFrom(1201);

        // The second rect starts at 2.5 s and has empty text, so playback starts near 2501 and the
        // subtitle row is hidden.
        tap(300, 450);
        assertPlaysFrom(2501);
        assertEquals(View.INVISIBLE, view(R.id.subtitle_layout).getVisibility()); // no subtitle text

        tap(700, 900); // outside every sentence
        assertEquals(View.INVISIBLE, view(R.id.subtitle_layout).getVisibility());
    }

    @Test
    public void continuousReadingTurnsThePagePausesForACallAndEndsWithTheBook() throws Exception {
        // With no gap the interval would not let the test see a turn; value 0 is the shortest
        // setting, checked by the next assertion.
        PrefsUtil.putInt2(app, "AutoPlay_TimeSpan", 0); // 500 ms between sentences
        open(1001, 2, 0, "");
        assertEquals(500, reader.autoPlayIntervalMs);

        view(R.id.play_btn).performClick();
        idle();
        assertTrue(reader.playing);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Waits until the first sentence's second half (1.2 to 2.5 s) is being read, then for the
        // turn to page 1, whose only rect starts at 0.5 s.
        runUntil(() -> player.getCurrentPositionRaw() >= 1201 && player.getCurrentPositionRaw() < 2500); // second half
        runUntil(() -> reader.viewPager.getCurrentItem() == 1 && player.getState() == ShadowMediaPlayer.State.STARTED);
        assertPlaysFrom(501);

        // The call goes off-hook and back to idle through the telephony shadow; reading must stop
        // during the call and resume after it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertFalse(reader.playing);
        assertTrue(player.getState() != ShadowMediaPlayer.State.STARTED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(reader.playing);

        // The book has two pages and page 1 has one sentence, so reading that sentence ends the
        // book and the reader finishes.
        runUntil(() -> reader.isFinishing()); // the last sentence of the book read
        assertFalse(reader.playing);
    }

    @Test
    public void speedPlayerStoppedBeforeTheNextSentenceReadsNoFurther() throws Exception {
        // Turning the old player off makes continuous reading use the speed-changing sonic player,
        // and the 3 s gap leaves room to stop between sentences.
        PrefsUtil.putBoolean2(app, "IS_USE_MEDIAPLAYER_OLD", false);
        PrefsUtil.putInt2(app, "AutoPlay_TimeSpan", 2); // 3 s between sentences
        // A voice this player can read: the continuous reading's decrypted copy.
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        format.setLong(android.media.MediaFormat.KEY_DURATION, 5000000L);
        format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 128000);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(DataSource.toDataSource(
                app.getCacheDir().getAbsolutePath() + File.separator + "23a88bac9d5a7e5f63bc1ad7.tmp"), format, new byte[1600]);
        open(1001, 3, 0, "");
        com.pelvivia.xy.main.sonic.AudioPlayer sonic = get(MusicPlayService.class,
                get(PageActivity.class, reader, "musicService"), "sonicPlayer");

        view(R.id.play_btn).performClick();
        // rectIndex 1 means the reader has moved past both halves of page 0's first sentence.
        runUntil(() -> reader.rectIndex == 1); // both halves of the first sentence read
        view(R.id.play_btn).performClick(); // stop in the gap
        assertFalse(reader.playing);
        // Four seconds is longer than the 3 s gap, so a timer still alive after the stop would
        // have started the next sentence by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(sonic.isPlaying());
    }

    @Test
    public void settingsAreStoredAndTheParagraphLoopPlaysItsRange() throws Exception {
        open(1001, 3, 0, "");
        view(R.id.set_btn).performClick();
        idle();
        ((RadioGroup) popupView(R.id.autoplay_time_span)).getChildAt(2).performClick();
        ((RadioGroup) popupView(R.id.autoplay_language)).getChildAt(0).performClick();
        popupView(R.id.sb_nightMode).performClick();
        assertEquals(3000, reader.autoPlayIntervalMs);
        assertFalse(reader.autoPlayChinese);
        assertEquals(View.VISIBLE, view(R.id.night_view).getVisibility());

        popupView(R.id.loop_play_set_btn).performClick(); // pick the start, then the end sentence
        // The start is picked on the second rect and the end on the first; the reader swaps them,
        // so the loop plays from rect 0 at 1 ms.
        tap(300, 450);
        tap(300, 150);
        assertTrue(reader.playing);
        assertPlaysFrom(1); // the range is put in page order

        view(R.id.set_btn).performClick();
        idle();
        popupView(R.id.sb_useMediaPlayerOld).performClick(); // the speed-changing player
        assertEquals(View.VISIBLE, popupView(R.id.autoPlaySpeed_linear).getVisibility());
        ((RadioGroup) popupView(R.id.autoplay_speed)).getChildAt(3).performClick();
        assertFalse(reader.playing);
        tap(300, 450); // an unreadable voice for this player: the next tap must not wait on it
        tap(300, 450);
        assertTrue(player.getState() != ShadowMediaPlayer.State.STARTED);
        // The label reads "set paragraph loop" after the speed change and "cancel paragraph loop"
        // once picking has started again.
        assertEquals("设置段落循环", ((TextView) popupView(R.id.loop_play_set_btn)).getText().toString());
        popupView(R.id.loop_play_set_btn).performClick(); // starts picking again, as its label says
        assertEquals("取消段落循环", ((TextView) popupView(R.id.loop_play_set_btn)).getText().toString());

        // The reader is destroyed and reopened on the same book, so each value asserted next must
        // come back from stored preferences.
        controller.pause().stop().destroy();
        open(1001, 3, 0, "");
        assertEquals(3000, reader.autoPlayIntervalMs);
        assertFalse(reader.autoPlayChinese);
        assertFalse(reader.useOldPlayer);
        assertEquals(1.5f, reader.playbackSpeed, 0.001f);
    }

    @Test
    public void pagesTurnByButtonsAndCatalogAndTheLastPageIsKept() throws Exception {
        // A one-second idle after each click lets the page scroll settle before the current item
        // and button visibility are checked; the previous button is hidden on the first page and
        // the next button on the last.
        open(1001, 4, 0, ""); // one page more than the rects cover
        assertEquals(View.INVISIBLE, view(R.id.prev_btn).getVisibility());

        view(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.prev_btn).getVisibility());
        view(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.notice_text).getVisibility()); // no sentences here
        view(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, reader.viewPager.getCurrentItem());
        assertEquals(View.INVISIBLE, view(R.id.next_btn).getVisibility());

        view(R.id.catalog_btn).performClick();
        idle();
        ListView catalog = (ListView) popupView(R.id.catalog_list);
        // Three rows: the unit header and its two lessons; row 2 is "Lesson 2" with "-2" taken
        // from its name.
        assertEquals(3, catalog.getAdapter().getCount());
        View lessonRow = catalog.getAdapter().getView(2, null, catalog);
        assertEquals("Lesson 2", ((TextView) lessonRow.findViewById(R.id.catalog_list_content1)).getText().toString());
        assertEquals("-2", ((TextView) lessonRow.findViewById(R.id.catalog_list_content2)).getText().toString());
        catalog.performItemClick(null, 0, 0); // a unit header goes nowhere
        assertEquals(3, reader.viewPager.getCurrentItem());
        // Row 1 is "Lesson 1#0", so the pager goes back to page 0.
        catalog.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, reader.viewPager.getCurrentItem());

        // One more next click makes page 1 current, and destroying the reader stores that page as
        // the book's last page.
        view(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop().destroy();
        assertEquals(1, MyApplication.getInstance().getDb().findById(Book.class, 1001).getLastPage());
    }

    /**
     * Samples every second pixel in each direction of the doodle bitmap and counts those that are
     * not fully transparent; an empty drawing gives 0.
     */
    private static int ink(DoodleView doodle) throws Exception {
        Bitmap bitmap = get(DoodleView.class, doodle, "bitmap");
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The same path each time: down at (20, a quarter of the height), ten moves of 20 px right and
     * 10 px down, up at (220, top + 100); repeating it with the eraser covers the earlier pen
     * line.
     */
    private static void stroke(DoodleView doodle) {
        long now = SystemClock.uptimeMillis();
        int top = doodle.getHeight() / 4;
        doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, top, 0));
        for (int i = 1; i <= 10; i++) {
            doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20 + 20 * i, top + 10 * i, 0));
        }
        doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 220, top + 100, 0));
    }

    /**
     * Children of the doodle menu as this test uses them: 0 pen, 1 eraser, 2 discard, 3 undo, 4
     * back.
     */
    private void menuItem(int index) {
        ((ViewGroup) view(R.id.pop_menu_buttons)).getChildAt(index).performClick();
        idle();
    }

    @Test
    public void doodlePenEraserUndoRedoAndPagesKeepTheirOwnDrawing() throws Exception {
        open(1001, 3, 0, "");
        DoodleView doodle = reader.doodleView;
        // Path of page 0's saved drawing, built from the book folder with two separators as the
        // reader writes it.
        String page0 = FileUtil.getFileDir(app) + FLAG + File.separator + File.separator + "0.png";

        view(R.id.pop_menu_button_main).performClick();
        idle();
        assertTrue(doodle.isDoodleEnabled());
        menuItem(0); // pen: brush popup with colour swatches
        ViewGroup swatches = (ViewGroup) popupView(R.id.color_contain);
        swatches.getChildAt(2).performClick();
        // Each swatch holds its colour as a tag, so the chosen colour can be compared with the
        // doodle view's colour.
        assertEquals(((Integer) swatches.getChildAt(2).getTag(R.id.tag_color_button)).intValue(), doodle.getColor());

        stroke(doodle);
        int drawn = ink(doodle);
        assertTrue(drawn > 0);
        menuItem(3); // undo
        assertEquals(0, ink(doodle));
        doodle.redo();
        assertEquals(drawn, ink(doodle));
        menuItem(1); // eraser along the same line
        stroke(doodle);
        // Erasing along the same line must remove more than three quarters of the sampled ink;
        // undo then gives back exactly the pen drawing.
        assertTrue(ink(doodle) < drawn / 4);
        doodle.undo();
        assertEquals(drawn, ink(doodle));

        menuItem(4); // back: the page's drawing is saved
        assertFalse(doodle.isDoodleEnabled());
        // The drawing is written off the main thread, so the test waits until the file has
        // content.
        runUntil(() -> new File(page0).length() > 0);

        view(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page 1 has no drawing, so the bitmap is empty there; going back to page 0 loads the
        // saved file.
        assertEquals(0, ink(doodle));
        view(R.id.prev_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int loaded = ink(doodle);
        assertTrue(loaded > 0);

        view(R.id.pop_menu_button_main).performClick();
        idle();
        doodle.setType(DoodleView.ActionType.Eraser);
        stroke(doodle);
        assertTrue(ink(doodle) < loaded);
        // Undo after erasing restores the drawing loaded from the file, not an empty bitmap.
        menuItem(3); // undo: the drawing loaded from the file is back
        assertEquals(loaded, ink(doodle));
        menuItem(2); // discard: cleared and the file removed
        assertEquals(0, ink(doodle));
        assertFalse(new File(page0).exists());
    }

    @Test
    public void lockedPageOpensTheUnlockDialogAndThePointPageOpensItsUrl() throws Exception {
        String url = "http://books.example/point.html";
        // An eight-page book opened on page 5 whose point URL is stored encrypted; the point
        // button must open the plain URL.
        open(7, 8, 5, com.pelvivia.xy.main.util.AesUtil.encryptEcb("4BI4sKdQto+0=", url));
        assertEquals(View.GONE, view(R.id.lock_view).getVisibility());

        view(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page 6 is shown locked; a tap there opens the unlock dialog and plays nothing.
        assertEquals(6, reader.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.lock_view).getVisibility());
        tap(300, 150);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player.getState() != ShadowMediaPlayer.State.STARTED); // nothing was read

        view(R.id.point_btn).performClick();
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
        // Building the started intent shows that WebViewActivity loads the same plain URL into its
        // WebView.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
