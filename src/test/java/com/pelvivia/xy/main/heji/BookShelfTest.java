/*
 * Drives the home screen's Store and Local tabs under Robolectric. Each test starts from a book
 * table that the app's own fetch fills (fetchBooks), then builds MainActivity and works its views
 * directly. setUp clears the stored purchase flag and the per-book download folders, so only the
 * marker files and flags a test writes itself decide which books count as downloaded or unlocked.
 * Shared helpers find a tab's RecyclerView (grid), fake a pull-down gesture (pull), advance the
 * main looper (idle) and read t_book (books). Backend.await blocks until a condition turns true,
 * so asynchronous fetches and toasts are waited on rather than timed.
 */
package com.pelvivia.xy.main.heji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.PayActivity;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.download.BookGridAdapterTest;
import com.pelvivia.xy.main.dropdownmenu.DropDownMenu;
import com.pelvivia.xy.main.util.AesUtil;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import cn.bmob.minisdk.listener.SaveListener;
import cn.bmob.minisdk.util.SessionStore;

import testsupport.Backend;

/** The home screen's Store and Local tabs, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    /**
     * The Robolectric application, taken again in every setUp; its file dir is the root under
     * which each book's flag folder lives.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Backend.start comes before anything else touches the network, since every test below
        // reaches it through MyApplication.
        Backend.start();
        // PrefsUtil keeps its preferences across tests: no book bought yet
        AppConfig.setCmobFlag(app, "");
        // Each name is a book's flag folder under the file dir. The tests below create flag/zu.l
        // there to make a book count as downloaded, so removing all four folders starts each test
        // with nothing downloaded.
        for (String flag : new String[]{"rjyy3s", "rjyy3x", "bbyw1s", "bssx4s"}) {
            FileUtil.deleteRecursively(FileUtil.getFileDir(app) + flag);
        }
    }

    /**
     * The start's book fetch against the stand-in: t_book then holds its BookC rows (ids 1, 2, 3).
     * A fetch the app started before the test may land a little later: it is let in first.
     */
    public static void fetchBooks() throws Exception {
        // Emptying t_book first makes the size check below wait for this fetch's rows instead of
        // passing at once on rows left by an earlier test.
        MyApplication.getInstance().getDb().delete(Book.class);
        MyApplication.getInstance().fetchBooks();
        Backend.await(() -> books().size() == 3);
        settle();
    }

    public static void settle() {
        // A deadline 500 ms ahead: await returns once the wall clock has passed it, which gives
        // late callbacks that window to finish.
        long settled = System.currentTimeMillis() + 500;
        Backend.await(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void storeGridFiltersByTheCategoryPanel() throws Exception {
        fetchBooks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tabs are looked up by the fragment tags "store" and "local". setup builds both views, so
        // a hidden tab can be read without switching to it first.
        View store = activity.getFragmentManager().findFragmentByTag("store").getView();
        RecyclerView grid = grid(store);
        TextView selection = store.findViewById(R.id.tv_book_select);
        View panel = store.findViewById(R.id.el_menu);

        // every published book at first ("全部..." entries filter nothing)
        assertEquals(3, grid.getAdapter().getItemCount());
        // The tests read height 0 as a closed category panel. Opening it takes main-looper time,
        // so idle(400) runs that work before the height > 0 check.
        assertEquals(0, panel.getHeight());

        store.findViewById(R.id.category_layout).performClick();
        idle(400);
        assertTrue(panel.getHeight() > 0);

        // English narrows the three books to two. The selection text always lists grade, subject
        // and publisher in that order.
        store.findViewById(R.id.subject_english_btn).performClick();
        assertEquals("全部年级，英语，全部出版社", selection.getText().toString());
        assertEquals(2, grid.getAdapter().getItemCount());

        ListView sources = store.findViewById(R.id.source_lv);
        // Publisher row 2 (部编版) combined with English matches no book, so the grid empties.
        sources.performItemClick(sources.getChildAt(2), 2, 2);
        assertEquals("全部年级，英语，部编版", selection.getText().toString());
        assertEquals(0, grid.getAdapter().getItemCount());

        // Resetting the subject and picking grade row 1 keeps the chosen publisher, which leaves
        // one book: each field's choice holds until that same field changes.
        store.findViewById(R.id.subject_all_btn).performClick();
        ListView grades = store.findViewById(R.id.grade_lv);
        grades.performItemClick(grades.getChildAt(1), 1, 1);
        assertEquals("一年级，全部学科，部编版", selection.getText().toString());
        assertEquals(1, grid.getAdapter().getItemCount());

        // a tap outside the open panel closes it and does not reach the grid
        long now = SystemClock.uptimeMillis();
        // The point is two pixels above the decor view's bottom, well outside the panel. A false
        // return means no view handled the touch, so the grid received no tap.
        int bottom = activity.getWindow().getDecorView().getHeight() - 2;
        assertFalse(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bottom, 0)));
        idle(400);
        assertEquals(0, panel.getHeight());
    }

    @Test
    public void localTabFiltersDownloadedBooksAndItsAddTileOpensTheStore() throws Exception {
        // Markers go in two flag folders only, so the Local tab lists those two books and nothing
        // else.
        for (String flag : new String[]{"rjyy3s", "bbyw1s"}) {
            File marker = new File(FileUtil.getFileDir(app) + flag + "/zu.l");
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        }
        fetchBooks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View local = activity.getFragmentManager().findFragmentByTag("local").getView();
        RecyclerView grid = grid(local);
        // two downloaded books and the add tile
        assertEquals(3, grid.getAdapter().getItemCount());

        DropDownMenu menu = local.findViewById(R.id.menu);
        ((LinearLayout) menu.getChildAt(0)).getChildAt(0).performClick();
        idle(50);
        ListView publishers = (ListView) menu.getChildAt(1);
        // Publisher row 2 keeps only 语文一年级上册 among the downloaded books; that one book plus the
        // add tile gives the count 2.
        publishers.performItemClick(publishers.getChildAt(2), 2, 2);
        idle(50);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("语文一年级上册", ((TextView) grid.getChildAt(0).findViewById(R.id.bookTittle)).getText().toString());

        // pulled down, the tab refreshes from the backend and keeps its filter
        pull(local.findViewById(R.id.content_gridview));
        // The 更新成功 toast marks the end of the refresh. The unchanged count after it shows the
        // publisher filter was applied again to the new rows.
        Backend.await(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, grid.getAdapter().getItemCount());

        // Child 1 is the add tile, which sits after the single filtered book.
        grid.getChildAt(1).performClick();
        // idle(50) runs the pending fragment switch before visibility is checked.
        idle(50);
        assertTrue(activity.getFragmentManager().findFragmentByTag("store").isVisible());
        assertTrue(activity.getFragmentManager().findFragmentByTag("local").isHidden());
        // with its category panel open
        idle(400);
        assertTrue(activity.getFragmentManager().findFragmentByTag("store").getView().findViewById(R.id.el_menu).getHeight() > 0);
    }

    @Test
    public void localRibbonsShowABookUnlockedByAPurchase() throws Exception {
        // All four flags get markers, but fetchBooks stores only three rows, so the fourth book is
        // saved by hand below.
        String[] flags = {"rjyy3s", "rjyy3x", "bbyw1s", "bssx4s"};
        for (String flag : flags) {
            File marker = new File(FileUtil.getFileDir(app) + flag + "/zu.l");
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        }
        fetchBooks();
        // Book 4 uses flag bssx4s, which matches the fourth marker. It is published and given
        // downFlag 2 so that the Local tab lists it with the fetched three.
        Book fourth = new Book(4, "数学四年级上册", "", "北师大版", "数学", "四年级", "上册", "bssx4s");
        fourth.setPublish(true);
        fourth.setDownFlag(2);
        MyApplication.getInstance().getDb().saveOrUpdate(fourth);
        final UserC user = new UserC();
        // nanoTime in the username keeps each run's sign-up from clashing with an account that an
        // earlier run created.
        user.setUsername("buyer" + System.nanoTime());
        user.setPassword("secret1");
        // A one-element array lets the anonymous listener set a flag the test thread can read. A
        // failed sign-up leaves it false, and the await below keeps waiting.
        final boolean[] signedUp = {false};
        user.signUp(app, new SaveListener() {
            @Override
            public void onSuccess() {
                signedUp[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        Backend.await(() -> signedUp[0]);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(activity.getFragmentManager().findFragmentByTag("local").getView());
        // four books and the add tile
        assertEquals(5, grid.getAdapter().getItemCount());
        // Child 1 is a book tile that starts locked: its unlocked ribbon is GONE.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.ribbon_unlocked).getVisibility());

        // Choosing 解锁本书 through BookGridAdapterTest.choose starts PayActivity for a result, which
        // is captured here.
        BookGridAdapterTest.choose(grid.getChildAt(1), "解锁本书");
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // the purchase screen stores the unlocked book and answers 100: its tile shows it
        AppConfig.setCmobFlag(app, AesUtil.encrypt(user.getUsername(), "$2#"));
        // The flag holds the buyer's username encrypted with AesUtil. Delivering result code 100
        // to the activity is what makes the tile show the ribbon.
        shadowOf(activity).receiveResult(pay, 100, null);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.ribbon_unlocked).getVisibility());
        // Preferences survive between tests, so the flag is cleared here as well as in setUp.
        AppConfig.setCmobFlag(app, "");
    }

    @Test
    public void pullToRefreshSavesTheBackendsBooks() throws Exception {
        // the SDK has met the backend; then no book is stored
        fetchBooks();
        MyApplication.getInstance().getDb().delete(Book.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View store = activity.getFragmentManager().findFragmentByTag("store").getView();
        PullLoadMoreRecyclerView list = store.findViewById(R.id.content_gridview);
        // The emptied table leaves the grid at zero items, so any later count comes from the pulls
        // below.
        assertEquals(0, grid(store).getAdapter().getItemCount());

        // offline: nothing is asked
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored. Setting it to null makes the pull stop
        // at the 网络无法连接 toast.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(list);
        assertEquals("网络无法连接", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // the SDK's server cannot be reached: its error is shown
        SessionStore session = new SessionStore(app);
        // The SDK's stored api address is swapped for port 1 on the local host, so the pull ends
        // with a toast starting 更新失败：. The old address goes back before the last pull.
        String api = session.getString("api", "");
        session.put("api", "http://127.0.0.1:1");
        pull(list);
        // String.valueOf turns a null toast text into "null", so the check can run before any
        // toast exists.
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("更新失败："));
        session.put("api", api);
        assertEquals(0, grid(store).getAdapter().getItemCount());

        pull(list);
        Backend.await(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        // Only the pull with the real address stores rows: all three from the backend, and the
        // grid shows them.
        assertEquals(3, books().size());
        assertEquals(3, grid(store).getAdapter().getItemCount());
    }

    @Test
    public void subjectButtonsWorkBeforeTheBookTableExists() throws Exception {
        fetchBooks();
        // Dropping t_book entirely, not just emptying it, checks that the subject button still
        // updates the selection text when the table is missing.
        MyApplication.getInstance().getDb().dropTable(Book.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View store = activity.getFragmentManager().findFragmentByTag("store").getView();
        store.findViewById(R.id.subject_english_btn).performClick();
        assertEquals("全部年级，英语，全部出版社", ((TextView) store.findViewById(R.id.tv_book_select)).getText().toString());
    }

    @Test
    public void aBookListAnsweredAfterTheScreenIsLeftIsStillSaved() throws Exception {
        fetchBooks();
        // The activity switches to the local tab and pulls. The table is then cleared and the
        // activity destroyed before the answer comes; the await passes only if that answer is
        // still written to t_book.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.local_layout).performClick();
        idle(50);
        pull(home.get().getFragmentManager().findFragmentByTag("local").getView().findViewById(R.id.content_gridview));
        MyApplication.getInstance().getDb().delete(Book.class);
        home.pause().stop().destroy();
        Backend.await(() -> books().size() == 3);
    }

    /**
     * A null result becomes an empty list, so size() works before any fetch. Database exceptions
     * are rethrown unchecked, so the lambdas passed to Backend.await can call this method.
     */
    public static List<Book> books() {
        try {
            List<Book> books = MyApplication.getInstance().getDb().findAll(Book.class);
            return books != null ? books : new java.util.ArrayList<Book>();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both tabs wrap their grid in a PullLoadMoreRecyclerView with id content_gridview.
     */
    static RecyclerView grid(View tab) {
        return ((PullLoadMoreRecyclerView) tab.findViewById(R.id.content_gridview)).getRecyclerView();
    }

    /**
     * A synthetic drag at the view's horizontal centre, from y 5 down to y 300, with 100 ms
     * between events. The refresh tests rely on it being taken as a pull-down.
     */
    static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 300, 0));
    }

    /**
     * Advances Robolectric's paused main looper by the given time, running any posted or delayed
     * work that falls due within it.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
