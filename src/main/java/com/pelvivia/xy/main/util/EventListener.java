package com.pelvivia.xy.main.util;

/**
 * Receives the events that EventDispatcher hands on, e.g. "TicketStatusChangedEvent" or
 * "CommentCreatedEvent" from the customer-support service.
 */
public interface EventListener {

    void onEvent(String event, Object data);
}
