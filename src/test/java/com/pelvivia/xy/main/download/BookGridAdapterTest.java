/*
 * Exercises the book tiles on MainActivity's store and local grids, with real FileDownloader
 * downloads. setUp clears any bought flag and the three books' folders, empties DownloadManager,
 * registers free space, starts the in-process download service and loads the book list. After
 * that, no book is unpacked when a test begins. serveSlowly points a book's URL at a local server
 * that stalls halfway until tearDown counts release down, so a test can pause, resume or cancel a
 * running download. Progress and toasts arrive later on the main looper, which is why await both
 * moves the looper and sleeps.
 */
package com.pelvivia.xy.main.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.LoginActivity;
import com.pelvivia.xy.main.activity.PayActivity;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.heji.BookShelfTest;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.util.CustomProgressBar;
import com.sun.net.httpserver.HttpServer;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import cn.bmob.minisdk.listener.SaveListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import testsupport.Backend;

/** Book tiles: downloading a book and the long-press menu, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BookGridAdapterTest {

    private Application app;
    private HttpServer slowServer;
    /**
     * Holds any handler of the slow server mid-file. tearDown counts it down so blocked handlers
     * finish before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start();
        // PrefsUtil keeps its preferences across tests: no book bought yet
        AppConfig.setCmobFlag(app, "");
        for (String flag : new String[]{"rjyy3s", "rjyy3x", "bbyw1s"}) {
            // Removes each book's unpacked folder so files from an earlier test do not show a book
            // as downloaded.
            FileUtil.deleteRecursively(FileUtil.getFileDir(app) + flag);
        }
        DownloadManager.getInstance().clearAll();
        // room on the card, and FileDownloader's download service running in this process
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        ShadowStatFs.registerStats(FileUtil.getFileDir(app), 100_000, 100_000, 100_000);
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        BookShelfTest.fetchBooks();
    }

    @After
    public void tearDown() {
        // Pauses every download before the server is released and stopped, so no task is still
        // writing when the next test starts.
        FileDownloader.getImpl().pauseAll();
        release.countDown();
        if (slowServer != null) slowServer.stop(0);
    }

    @Test
    public void tileAsksDownloadsUnzipsThenOpensTheBook() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(activity, "store");

        // Tile 0 is book 1, folder rjyy3s. A book that is not downloaded asks first, naming the
        // book in the dialog.
        grid.getChildAt(0).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("即将为您下载课本离线数据包：英语三年级上册", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("开始下载课本离线数据包…请稍候", ShadowToast.getTextOfLatestToast());

        await(() -> "下载成功:英语三年级上册".equals(ShadowToast.getTextOfLatestToast()));
        String dir = FileUtil.getFileDir(app) + "rjyy3s/";
        assertTrue(new File(dir + "zu.l").isFile());
        assertTrue(new File(dir + "p/0.jpg").isFile());
        // A down flag of 2 goes with a finished download, and the tile shows its downloaded
        // ribbon.
        assertEquals(2, book(1).getDownFlag());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.ribbon_downloaded).getVisibility());

        // Once downloaded, a tap opens PageActivity with the book's id instead of asking again.
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("BookID", 0));
    }

    @Test
    public void failedDownloadShowsItsToast() {
        // the stand-in has no zip for book 2: its stored URL answers 404
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(activity, "store");
        grid.getChildAt(1).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        // After a failure the ring is hidden and the task, named by id followed by title, is gone
        // from the manager.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.my_progress).getVisibility());
        assertNull(DownloadManager.getInstance().findTaskByName("2英语三年级下册"));
    }

    @Test
    public void tapPausesAndResumesARunningDownload() throws Exception {
        serveSlowly(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(activity, "store");
        grid.getChildAt(1).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A positive sweep means the first half of the file has arrived and the server is now
        // holding the rest.
        await(() -> ring(grid, 1).getSweepProgress() > 0);
        assertEquals(View.VISIBLE, ring(grid, 1).getVisibility());
        // a tile bound again shows the same part done (half the file: about half the circle)
        grid.getAdapter().notifyDataSetChanged();
        idle();
        int sweep = ring(grid, 1).getSweepProgress();
        // Half the file is about 180 of the ring's 360. The check accepts anything between a
        // quarter and three quarters, so binding again must restore the progress rather than reset
        // it.
        assertTrue(String.valueOf(sweep), sweep > 90 && sweep < 270);

        grid.getChildAt(1).performClick();
        await(() -> ring(grid, 1).isPaused());
        final TaskInfo task = DownloadManager.getInstance().findTaskByName("2英语三年级下册");
        // Waits until the manager reports the status the test expects for a paused task at its
        // path.
        await(() -> DownloadManager.getInstance().queryStatus(task.getId(), task.getPath()) == -2);

        // tapped again, the download goes on: the ring leaves its pause mark
        grid.getChildAt(1).performClick();
        await(() -> !ring(grid, 1).isPaused());
    }

    @Test
    public void longPressCancelsARunningDownloadAndUnlockChecksThePurchase() throws Exception {
        serveSlowly(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(activity, "store");

        // cancel a running download
        grid.getChildAt(1).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> ring(grid, 1).getSweepProgress() > 0);
        // Cancelling from the long-press menu hides the ring and drops the task from the manager.
        choose(grid.getChildAt(1), "取消下载");
        assertEquals(View.GONE, ring(grid, 1).getVisibility());
        assertNull(DownloadManager.getInstance().findTaskByName("2英语三年级下册"));

        // unlock one: not signed in, the purchase check sends the user to log in
        choose(grid.getChildAt(0), "解锁本书");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UserC user = new UserC();
        user.setUsername("shelf" + System.nanoTime());
        user.setPassword("secret1");
        final boolean[] signedUp = {false};
        // After sign-up the SDK has a current user, so the same menu item goes on to PayActivity
        // with book id 1.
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
        choose(grid.getChildAt(0), "解锁本书");
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(1, pay.getIntExtra("bookId", 0));
    }

    @Test
    public void longPressDownloadsAnUpdateAgainAndDeletesABook() throws Exception {
        // book 1 is on disk at version 1, the server has version 2
        File marker = new File(FileUtil.getFileDir(app) + "rjyy3s/zu.l");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        Book book = book(1);
        // A down flag of 2, with server version 2 over local version 1, makes the tile show the
        // update ribbon on the local tab.
        book.setDownFlag(2);
        book.setZipVerCode(2);
        book.setZipVerCodeLocal(1);
        MyApplication.getInstance().getDb().saveOrUpdate(book);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.local_layout).performClick();
        idle();
        RecyclerView grid = grid(activity, "local");
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.ribbon_update).getVisibility());

        // offline, the update ribbon keeps the book on disk
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself offline. The update is refused and the
        // book stays on disk until the network is restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        grid.getChildAt(0).findViewById(R.id.ribbon_update).performClick();
        assertEquals("网络无法连接", ShadowToast.getTextOfLatestToast());
        assertTrue(marker.isFile());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Downloading again from the menu replaces the folder's contents, so the page image
        // appears next to the marker.
        choose(grid.getChildAt(0), "重新下载");
        await(() -> "下载成功:英语三年级上册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(FileUtil.getFileDir(app) + "rjyy3s/p/0.jpg").isFile());
        idle();

        choose(grid.getChildAt(0), "删除课本");
        idle();
        // Deleting removes the whole folder and resets the down flag to 0.
        assertFalse(marker.getParentFile().exists());
        assertEquals(0, book(1).getDownFlag());
        // only the add tile is left
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /**
     * Book 2's zip comes from a local server that answers ranges and holds back everything past
     * the middle of the file until released.
     */
    private void serveSlowly(int bookId) throws Exception {
        // The same zip is served whatever path or book id is asked for.
        final byte[] zip = Files.readAllBytes(new File("stubs/backend/books/sum1/free-rjyy3s.zip").toPath());
        final int middle = zip.length / 2;
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange keeps a handler stalled at the middle from blocking the request
        // made on resume.
        slowServer.setExecutor(Executors.newCachedThreadPool());
        slowServer.createContext("/", exchange -> {
            int from = 0;
            int to = zip.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Parses "bytes=from-to". The -1 limit keeps the empty piece, so an open range
                // such as "bytes=300-" runs to the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
            }
            // With a range the answer is 206 plus Content-Range, otherwise 200. The length is
            // always to - from + 1.
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            OutputStream out = exchange.getResponseBody();
            try {
                // Marks where the part sent at once ends. For a 1000-byte file, a request from 0
                // gets bytes 0 to 499 and then waits. A request from 600 gets nothing before
                // waiting.
                int first = Math.min(to + 1, Math.max(from, middle));
                out.write(zip, from, first - from);
                out.flush();
                if (first <= to) {
                    // After 20 seconds the rest is sent even without release.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(zip, first, to + 1 - first);
                }
            } catch (Exception ignored) {
            } finally {
                exchange.close();
            }
        });
        slowServer.start();
        Book book = book(bookId);
        // The book row keeps its zip URL encrypted, so the local address is encrypted with
        // AesUtil.encryptEcb before it is saved to the database.
        book.setZipDownURL(AesUtil.encryptEcb("4BI4sKdQto+0=",
                "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/free-" + book.getLocalPathFlag() + ".zip"));
        MyApplication.getInstance().getDb().saveOrUpdate(book);
    }

    /** Long-presses a tile and picks item from its menu. */
    public static void choose(View tile, String item) {
        // A long press opens the tile's MaterialDialog menu. The item is matched by its text, and
        // onItemClick is called directly with its position.
        tile.performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                menu.onItemClick(items, items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // Fails the test when the menu lacks the item, for example when a book's state offers
        // other choices.
        throw new AssertionError("no menu item " + item);
    }

    static CustomProgressBar ring(RecyclerView grid, int position) {
        // The tile's progress ring. Its sweep and pause mark show the download's state.
        return grid.getChildAt(position).findViewById(R.id.my_progress);
    }

    static Book book(int id) {
        try {
            // Loads the book row from the app database, turning its checked exception into an
            // unchecked one so tests can call this inline.
            return MyApplication.getInstance().getDb().findById(Book.class, id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static RecyclerView grid(MainActivity activity, String tab) {
        // The grid lives in the fragment tagged store or local, inside a PullLoadMoreRecyclerView.
        View view = activity.getFragmentManager().findFragmentByTag(tab).getView();
        return ((PullLoadMoreRecyclerView) view.findViewById(R.id.content_gridview)).getRecyclerView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper, its clock moving (FileDownloader posts its callbacks a little later). */
    static void await(BooleanSupplier condition) {
        // Up to 1500 rounds, each moving the looper 10 ms and sleeping 10 ms, which is about 15
        // seconds of waiting. The final assertion reports the latest toast if the condition never
        // held.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }
}
