package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): the visitor's chats with the support service numbers. */
public class ChatManager {

    public interface MessageListener {
        void onMessage(List<Message> messages);
    }

    private final Map<String, Conversation> conversations = new HashMap<>();
    private final List<MessageListener> listeners = new ArrayList<>();

    public synchronized Conversation getConversation(String serviceNumber) {
        Conversation conversation = conversations.get(serviceNumber);
        if (conversation == null) {
            conversation = new Conversation();
            conversations.put(serviceNumber, conversation);
        }
        return conversation;
    }

    public synchronized void addMessageListener(MessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The visitor sends a message to a service number. */
    public void sendMessage(Message message) {
        getConversation(message.getTo()).add(message);
    }

    /** Stands for a message that the support staff sends to the visitor: it is kept unread. */
    public void receiveMessage(Message message) {
        message.setUnread(true);
        getConversation(message.getFrom()).add(message);
        List<Message> received = new ArrayList<>();
        received.add(message);
        List<MessageListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (MessageListener listener : copy) {
            listener.onMessage(received);
        }
    }
}
