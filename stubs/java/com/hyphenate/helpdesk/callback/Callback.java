package com.hyphenate.helpdesk.callback;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): result of a register or login call. */
public interface Callback {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
