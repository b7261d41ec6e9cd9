/*
 * A single shared bus. Each listener is stored once under the instance lock. dispatch re-posts
 * itself to the main looper when called from another thread, so listeners only ever run on the
 * main thread.
 */
package com.pelvivia.xy.main.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each event on to every registered listener, on the main thread.
 */
public class EventDispatcher {

    private static final EventDispatcher instance = new EventDispatcher();

    private final List<EventListener> listeners = new ArrayList<>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(final String event, final Object data) {
        // From another thread, the call returns at once, and delivery happens later in the order
        // the events were posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event, data);
                }
            });
            return;
        }
        List<EventListener> copy;
        synchronized (this) {
            // A snapshot is taken under the lock, so a listener may add or remove listeners during
            // delivery; such changes take effect from the next event.
            copy = new ArrayList<>(listeners);
        }
        for (EventListener listener : copy) {
            listener.onEvent(event, data);
        }
    }
}
