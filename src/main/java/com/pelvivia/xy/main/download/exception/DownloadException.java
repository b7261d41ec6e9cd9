package com.pelvivia.xy.main.download.exception;

/**
 * Why a download failed, handed to DownloadListenerBase.onFailed.
 */
public class DownloadException extends Exception {
}
