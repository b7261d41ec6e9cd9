package com.pelvivia.xy.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * A util class for using Glide's generated API.
 */
public final class GlideApi {
    /**
     * Only static helpers, so it is never instantiated.
     */
    private GlideApi() {
    }


    /**
     * Returns Glide's default cache directory for retrieved media.
     *
     * @param context A context.
     * @see #getCachedFile(Context,String)
     */
    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context) {
        // May return null when no cache directory is available.
        return Glide.getPhotoCacheDir(context);
    }

    /**
     * Returns Glide's cache directory with the given name for retrieved media.
     *
     * @param context   A context.
     * @param cacheName The name of the subdirectory in which to store the cache.
     * @see #getPhotoCacheDir(Context)
     */
    @Nullable
    public static File getCachedFile(@NonNull Context context, @NonNull String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    /**
     * Get the singleton.
     */
    @NonNull
    public static Glide getGlide(@NonNull Context context) {
        return Glide.get(context);
    }

    @Deprecated
    @SuppressLint({"VisibleForTests"})
    @VisibleForTesting
    public static void registerGlide(Glide glide) {
        // Replaces the Glide singleton. It is for tests only.
        Glide.init(glide);
    }

    /**
     * Initialize the singleton manually.
     *
     * @param context A context.
     * @param builder The builder that will be used.
     */
    @SuppressLint({"VisibleForTests"})
    @VisibleForTesting
    public static void init(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Must run before the first Glide.get or with call to take effect.
        Glide.init(context, builder);
    }


    @SuppressLint({"VisibleForTests"})
    @VisibleForTesting
    public static void tearDown() {
        // Clears the singleton so tests can start fresh.
        Glide.tearDown();
    }

    /**
     * Begin a load with Glide for the given context.
     *
     * @param context Any context
     */
    @NonNull
    public static GlideRequests withApplication(@NonNull Context context) {
        // Requests bound to the application context are not paused or cleared by any activity
        // lifecycle.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        // These casts hold only while Glide's generated API makes every RequestManager a
        // GlideRequests.
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        // The load follows this support fragment's lifecycle, pausing and clearing with it.
        return (GlideRequests) Glide.with(fragment);
    }

    @Deprecated
    @NonNull
    public static GlideRequests with(@NonNull android.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
