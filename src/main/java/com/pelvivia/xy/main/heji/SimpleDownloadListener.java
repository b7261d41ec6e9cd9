/*
 * Adapts DownloadListenerBase so a subclass implements only onTaskFinished. The start, connecting
 * and progress callbacks do nothing, while pause, cancel, failure and completion all lead to that
 * one abstract hook. A subclass can still override any single callback.
 */
package com.pelvivia.xy.main.heji;

import com.pelvivia.xy.main.download.base.DownloadListenerBase;
import com.pelvivia.xy.main.download.exception.DownloadException;

import java.lang.ref.SoftReference;

/**
 * 可以不去重写所有方法实现 下载任务处理
 */
public abstract class SimpleDownloadListener extends DownloadListenerBase {

    public SimpleDownloadListener() {
        super();
    }

    public SimpleDownloadListener(SoftReference<Object> object) {
        super(object);
    }


    @Override
    public void onStarted() {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onProgress(long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onPaused() {
        onTaskFinished();
    }

    @Override
    public void onCanceled() {
        onTaskFinished();
    }

    @Override
    public void onFailed(DownloadException e) {
        onTaskFinished();
    }

    @Override
    public void onCompleted() {
        onTaskFinished();
    }

    /**
     * Runs for each of the four end callbacks; a subclass that overrides one of them without
     * calling super skips it.
     */
    public abstract void onTaskFinished();
}
