package com.zenbevio.melteno;

import com.melteno.common.Event;

/**
 * A/B test values: the game sets a value for a key, and the listeners added with addListener hear it.
 */
public class ABTest {
    public interface Listener {
        void onValue(String key, String value);
    }

    private static final Event<Listener> event = new Event<>();

    public static void addListener(Listener listener) {
        event.addListener(listener);
    }

    public static void removeListener(Listener listener) {
        event.removeListener(listener);
    }

    public static void setValue(String key, String value) {
        event.notifyListeners(listener -> listener.onValue(key, value));
    }
}
