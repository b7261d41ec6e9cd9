package com.hyphenate.chat;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): one text message of a chat. */
public class Message {

    private final String from;
    private final String to;
    private final String text;
    private boolean unread;

    public Message(String from, String to, String text) {
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public boolean isUnread() {
        return unread;
    }

    void setUnread(boolean unread) {
        this.unread = unread;
    }
}
