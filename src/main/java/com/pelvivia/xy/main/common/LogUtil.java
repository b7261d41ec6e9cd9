/*
 * Thin wrappers over android.util.Log: each method resolves the tag through tagOf and turns the
 * message or throwable into text with String.valueOf, so a null message logs as "null" instead of
 * throwing. The long-named methods (debug, error, info, log) only forward to the one-letter ones,
 * and the one-argument debug and log use the default tag.
 */
package com.pelvivia.xy.main.common;

import android.util.Log;

/**
 * Logging under the app's tags. Tags and messages may be null (callers pass e.getMessage()).
 */
public class LogUtil {
    private static final String TAG = "hbmdd";

    public static void d(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, Throwable t) {
        // The throwable's toString becomes the message, and the throwable itself is passed as well
        // so that Log also prints its stack trace.
        Log.d(tagOf(tag), String.valueOf(t), t);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        Log.e(tagOf(tag), String.valueOf(t), t);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, Throwable t) {
        e(tag, t);
    }

    public static void i(String tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void i(String tag, Throwable t) {
        Log.i(tagOf(tag), String.valueOf(t), t);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
    }

    /**
     * Only a null tag falls back to the default tag; an empty tag is kept as it is.
     */
    private static String tagOf(String tag) {
        return tag == null ? TAG : tag;
    }
}
