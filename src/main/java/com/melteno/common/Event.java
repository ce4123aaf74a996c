package com.melteno.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners of type T. Listeners may be added or removed while they are being notified.
 */
public class Event<T> {

    public interface Callback<T> {
        void call(T listener);
    }

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void addListener(T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(Callback<T> callback) {
        for (T listener : listeners) {
            callback.call(listener);
        }
    }
}
