package com.pelvivia.xy.main.word;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.common.PrefsUtil;

import org.xutils.DbManager;
import org.xutils.x;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sample book (src/test/resources/words/book_words.db) installed as MyApplication finds a
 * book database: a t_book row with id 5 and zipVerCodeLocal 1, the file at
 * databases/&lt;flag&gt;_1.db, under an English flag and a Chinese one.
 */
class WordBookFixture {
    static final String EN_FLAG = "e3words";
    static final String CN_FLAG = "c4words";
    static final int BOOK_ID = 5;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the book and lets audio clips "play" for 100 ms each.
     */
    static void install() throws Exception {
        // x.Ext.init keeps the first Application it is given; each test has its own.
        ReflectionHelpers.setStaticField(x.Ext.class, "app", app());
        PrefsUtil.clearAll(app());
        for (String flag : new String[]{EN_FLAG, CN_FLAG}) {
            app().deleteDatabase(flag + "_1.db");
            File file = app().getDatabasePath(flag + "_1.db");
            file.getParentFile().mkdirs();
            try (InputStream in = WordBookFixture.class.getResourceAsStream("/words/book_words.db");
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        Book book = new Book();
        book.setId(BOOK_ID);
        book.setLocalPathFlag(EN_FLAG);
        book.setZipVerCodeLocal(1);
        MyApplication.getInstance().getDb().saveOrUpdate(book);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * xUtils keeps its open databases in a static map by name: close them so that the next test
     * opens its own files.
     */
    static void close() throws Exception {
        MyApplication.getInstance().getDb().close();
        for (String flag : new String[]{EN_FLAG, CN_FLAG}) {
            x.getDb(new DbManager.DaoConfig().setDbName(flag + "_1.db").setDbVersion(1)).close();
        }
    }

    /**
     * Runs SQL on a book's database file before a screen opens it.
     */
    static void exec(String flag, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(flag + "_1.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    static long count(String flag, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(flag + "_1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = android.database.DatabaseUtils.longForQuery(db, sql, null);
        db.close();
        return n;
    }

    /**
     * Creates the service that bindService hands to the screens, as the system would.
     */
    static <T extends android.app.Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass),
                controller.get().onBind(new Intent(app(), serviceClass)));
        return controller.get();
    }

    static Intent pageIntent(Class<? extends Activity> screen, String flag, int kind, int unitCurIndex) {
        // As PageActivity's test button builds it.
        Intent intent = new Intent(app(), screen);
        intent.putExtra("iPage", 3);
        intent.putExtra("bookId", 1000 + BOOK_ID);
        intent.putExtra("bookLocalPathFlag", flag);
        intent.putExtra("UnitCurIndex", unitCurIndex);
        intent.putExtra("iKind", kind);
        return intent;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static TextView findText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }
}

