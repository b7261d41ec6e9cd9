package com.pelvivia.xy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.heji.StoreFragment;
import com.pelvivia.xy.main.util.CrashHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.xutils.ex.DbException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import testsupport.AppState;
import testsupport.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: the manifest's Application, then the launcher activity as a user starts it,
 * with the backend stand-in running. It prints the first screen and writes target/screen.png, drawn
 * when the run asks for native graphics (-Drobolectric.graphicsMode=NATIVE; Robolectric has no
 * native graphics for Linux on Arm, so the test itself runs in the default mode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void startBackend() {
        AppState.reset();
        Backend.start();
    }

    @After
    public void dropAppState() {
        AppState.reset();
    }

    @Test
    public void startsOnTheHomeScreen() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // onCreate ran whole: the crash handler is installed and the book list asked from the
        // backend lands in the local table
        assertTrue(app == MyApplication.getInstance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // the bundled book database is copied from the assets (under the name FileUtil gives it)
        File copied = new File(app.getFilesDir().getParent(), "databases/hbmdd112");
        assertEquals(new File("src/main/assets/hbmdd").length(), copied.length());
        Backend.await(() -> {
            try {
                List<Book> books = app.getDb().selector(Book.class).findAll();
                return books != null && !books.isEmpty();
            } catch (DbException e) {
                return false;
            }
        });

        bindDownloadService(app);
        // a device with room on its storage (1 GB free)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 18, 1 << 18);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.local_layout));
        // no local book recorded: the store tab
        assertTrue(activity.getFragmentManager().findFragmentByTag("store") instanceof StoreFragment);
        assertEquals(app.getResources().getColor(R.color.navi_text_hot),
                ((TextView) activity.findViewById(R.id.store_text)).getCurrentTextColor());

        View decor = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        print(decor, "  ");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screen.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /**
     * Robolectric binds no service by itself: the store tab's downloader gets the binder of its
     * real in-process service, as on a device.
     */
    static void bindDownloadService(Application app) {
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "-" : idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return String.valueOf(view.getId());
        }
    }
}
