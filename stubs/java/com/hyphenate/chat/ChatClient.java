package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Easemob customer-support SDK (com.hyphenate): visitor accounts, the logged-in
 * visitor, the chat and the leave-message tickets, all kept in memory for this run. Callbacks are
 * answered at once on the calling thread.
 */
public class ChatClient {

    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_ALREADY_EXIST = 203;
    public static final int USER_NOT_FOUND = 204;
    public static final int INVALID_USER_NAME = 205;

    private static final ChatClient instance = new ChatClient();

    private final Map<String, String> visitors = new HashMap<>();
    private final ChatManager chatManager = new ChatManager();
    private final LeaveMsgManager leaveMsgManager = new LeaveMsgManager();
    private String currentUser;

    public static ChatClient getInstance() {
        return instance;
    }

    public synchronized boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public synchronized String currentUserName() {
        return currentUser;
    }

    /**
     * The name is only checked for null or blank and kept in this run's map; the real SDK
     * registers the visitor on the Easemob server.
     */
    public void register(String username, String password, Callback callback) {
        int error = 0;
        synchronized (this) {
            if (username == null || username.trim().length() == 0) {
                error = INVALID_USER_NAME;
            } else if (visitors.containsKey(username)) {
                error = USER_ALREADY_EXIST;
            } else {
                visitors.put(username, password == null ? "" : password);
            }
        }
        if (error == 0) {
            callback.onSuccess();
        } else {
            callback.onError(error, error == USER_ALREADY_EXIST ? "user already exist" : "invalid user name");
        }
    }

    /**
     * Checked against that map, with a null password counted as empty, not on the server.
     */
    public void login(String username, String password, Callback callback) {
        int error = 0;
        synchronized (this) {
            if (!visitors.containsKey(username)) {
                error = USER_NOT_FOUND;
            } else if (!visitors.get(username).equals(password == null ? "" : password)) {
                error = USER_AUTHENTICATION_FAILED;
            } else {
                currentUser = username;
            }
        }
        if (error == 0) {
            callback.onSuccess();
        } else {
            callback.onError(error, error == USER_NOT_FOUND ? "user not found" : "invalid password");
        }
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public LeaveMsgManager leaveMsgManager() {
        return leaveMsgManager;
    }
}
