/*
 * Puts each setter's value into one Intent aimed at ChatActivity and returns the same builder;
 * build() hands back that Intent itself, so later setter calls still change it.
 */
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hyphenate.helpdesk.easeui.ui.ChatActivity;
import com.hyphenate.helpdesk.model.VisitorInfo;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): builds the intent of the support chat screen. */
public class IntentBuilder {

    private final Intent intent;

    public IntentBuilder(Context context) {
        intent = new Intent(context, ChatActivity.class);
    }

    public IntentBuilder setVisitorInfo(VisitorInfo visitorInfo) {
        intent.putExtra(ChatActivity.EXTRA_VISITOR, visitorInfo);
        return this;
    }

    public IntentBuilder setServiceIMNumber(String serviceNumber) {
        intent.putExtra(ChatActivity.EXTRA_SERVICE_NUMBER, serviceNumber);
        return this;
    }

    public IntentBuilder setTitleName(String title) {
        intent.putExtra(ChatActivity.EXTRA_TITLE, title);
        return this;
    }

    public IntentBuilder setShowUserNick(boolean showUserNick) {
        intent.putExtra(ChatActivity.EXTRA_SHOW_NICK, showUserNick);
        return this;
    }

    public IntentBuilder setBundle(Bundle bundle) {
        intent.putExtra(ChatActivity.EXTRA_BUNDLE, bundle);
        return this;
    }

    public Intent build() {
        return intent;
    }
}
