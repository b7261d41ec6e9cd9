package com.pelvivia.xy.main.download.base;

import com.pelvivia.xy.main.download.exception.DownloadException;

import java.lang.ref.SoftReference;

/**
 * Callbacks of one download, from start to its end (completed, paused, canceled or failed).
 */
public abstract class DownloadListenerBase {

    /**
     * An object the listener works for, held softly so the download does not keep it alive.
     */
    protected SoftReference<Object> userTag;

    public DownloadListenerBase() {
    }

    public DownloadListenerBase(SoftReference<Object> userTag) {
        this.userTag = userTag;
    }

    public abstract void onStarted();

    public abstract void onConnecting();

    public abstract void onProgress(long downloadedBytes, long totalBytes);

    public abstract void onPaused();

    public abstract void onCanceled();

    public abstract void onFailed(DownloadException e);

    public abstract void onCompleted();
}
