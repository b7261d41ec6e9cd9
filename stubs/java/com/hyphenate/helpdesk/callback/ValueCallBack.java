package com.hyphenate.helpdesk.callback;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): result of a call that answers a value. */
public interface ValueCallBack<T> {

    void onSuccess(T value);

    void onError(int code, String errorMsg);
}
