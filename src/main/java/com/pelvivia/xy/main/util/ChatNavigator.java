package com.pelvivia.xy.main.util;

import android.app.Activity;

import com.hyphenate.chat.ChatClient;

/**
 * Takes the visitor to a support chat: the chat's unread messages count as seen from here on.
 */
public class ChatNavigator {

    /** Index of the customer-support chat, the only one the app has. */
    public static final int CHAT_CUSTOMER_SUPPORT = 0;

    public static void openChat(int chatIndex, Activity activity) {
        if (chatIndex == CHAT_CUSTOMER_SUPPORT) {
            ChatClient.getInstance().chatManager().getConversation(HuanXinHelper.currentUsername).markAllMessagesAsRead();
        }
    }
}
