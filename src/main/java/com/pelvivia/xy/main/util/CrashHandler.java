/*
 * One shared instance becomes the default uncaught-exception handler in init and remembers the
 * previous handler. Each stack trace goes through sendCrashReport: it is logged, then written with
 * a timestamp to the app's files directory. When neither the given context nor the saved one
 * exists, a report is only logged.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;

import com.pelvivia.xy.main.common.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps crash reports: uncaught exceptions and the reports the app sends are appended to
 * files/crash.log, then an uncaught exception goes on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();
    /**
     * Static, so the static sendCrashReport can fall back to it. It stays null until init runs.
     */
    private static Context appContext;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // This check keeps a second init from saving this handler as its own previous one, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        sendCrashReport(trace.toString(), appContext);
        // With no previous handler, only the report is made.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    public static void sendCrashReport(String message, Context context) {
        LogUtil.e(TAG, message);
        Context target = context != null ? context : appContext;
        if (target == null) {
            return;
        }
        // Device-local time; Locale.US keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // true opens the file for appending, so reports pile up and are never cut short by the
            // next one.
            writer = new FileWriter(new File(target.getFilesDir(), "crash.log"), true);
            writer.write(time + " " + message + "\n");
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            // The file is closed in finally even when writing fails; a failed close is ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
