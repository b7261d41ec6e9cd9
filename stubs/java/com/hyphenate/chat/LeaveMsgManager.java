package com.hyphenate.chat;

import com.google.gson.Gson;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.domain.NewTicketBody;
import com.hyphenate.helpdesk.domain.TicketEntity;
import com.hyphenate.helpdesk.domain.TicketListResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Easemob customer-support SDK (com.hyphenate): leave-message tickets of the
 * logged-in visitor, kept for this run and listed back as JSON.
 */
public class LeaveMsgManager {

    public static final int NOT_LOGGED_IN = 201;
    public static final int INVALID_BODY = 400;

    public interface TicketListener {
        void onTicketEvent(String event, TicketEntity ticket);
    }

    private final List<TicketEntity> tickets = new ArrayList<>();
    private final List<String> ticketOwners = new ArrayList<>();
    private final List<TicketListener> listeners = new ArrayList<>();
    private final Gson gson = new Gson();
    private long lastTime;

    /**
     * Nothing goes to the Easemob ticket service: the subject is checked here, error 400 if
     * missing, and the id is the ticket count plus one.
     */
    public void createLeaveMsg(String json, String tenantId, String serviceNumber, ValueCallBack<String> callback) {
        String visitor = ChatClient.getInstance().currentUserName();
        if (visitor == null) {
            callback.onError(NOT_LOGGED_IN, "not logged in");
            return;
        }
        NewTicketBody body;
        try {
            body = gson.fromJson(json, NewTicketBody.class);
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || body.getSubject() == null || body.getSubject().length() == 0) {
            callback.onError(INVALID_BODY, "subject is required");
            return;
        }
        TicketEntity ticket;
        synchronized (this) {
            ticket = new TicketEntity(tickets.size() + 1, body.getSubject(), body.getContent(),
                    body.getCreator() == null ? visitor : body.getCreator().getName(), now());
            tickets.add(ticket);
            ticketOwners.add(tenantId + "/" + serviceNumber + "/" + visitor);
        }
        callback.onSuccess(gson.toJson(ticket));
    }

    /**
     * Read from this run's list, not the server, filtered by tenant, service number and visitor.
     */
    public void getLeaveMsgs(String tenantId, String serviceNumber, int page, int size, ValueCallBack<String> callback) {
        String visitor = ChatClient.getInstance().currentUserName();
        if (visitor == null) {
            callback.onError(NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<TicketEntity> own = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < tickets.size(); i++) {
                if (ticketOwners.get(i).equals(tenantId + "/" + serviceNumber + "/" + visitor)) {
                    own.add(tickets.get(i));
                }
            }
        }
        int from = Math.min(own.size(), page * size);
        int to = Math.min(own.size(), from + size);
        callback.onSuccess(gson.toJson(new TicketListResponse(new ArrayList<>(own.subList(from, to)))));
    }

    public synchronized void addTicketListener(TicketListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Stands for a reply that the support staff writes on a ticket. */
    public void addComment(long ticketId, String text) {
        TicketEntity ticket = null;
        List<TicketListener> copy;
        synchronized (this) {
            for (TicketEntity item : tickets) {
                if (item.getId() == ticketId) {
                    ticket = item;
                    ticket.getComments().add(text);
                    ticket.setUpdated_at(now());
                }
            }
            copy = new ArrayList<>(listeners);
        }
        if (ticket != null) {
            for (TicketListener listener : copy) {
                listener.onTicketEvent("CommentCreatedEvent", ticket);
            }
        }
    }

    /**
     * Times come from this JVM's clock, not the server, and each is at least 1 ms after the last.
     */
    private synchronized String now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(lastTime));
    }
}
