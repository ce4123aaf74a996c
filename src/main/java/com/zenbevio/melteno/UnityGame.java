/*
 * Relays game-side notifications to whatever observers are registered, over two static Event
 * channels that the whole process shares. One channel carries named game events, account changes,
 * game-level changes and user-level changes. The other carries level start, complete, fail and
 * exit. Each static on* method wraps its arguments in a lambda and hands it to notifyListeners on
 * its own channel, so a call reaches only listeners of that channel's interface.
 */
package com.zenbevio.melteno;

import com.melteno.common.Event;

/**
 * 游戏事件入口: the game reports its events, levels and account here, and the listeners added with
 * addListener hear them.
 */
public class UnityGame {
    public interface Listener {
        void onGameEvent(String name, String params);
        void onGameAccountDidChange(String account);
        void onGameLevelDidChange(int level);
        void onUserLevelDidChange(int level);
    }

    /**
     * Kept apart from Listener so an implementer of one interface does not have to implement the
     * other's four methods. Its callbacks travel only through eventEx.
     */
    public interface ListenerEx {
        void onLevelStart(int level);
        void onLevelComplete(int level);
        void onLevelFail(int level);
        void onLevelExit(int level);
    }

    private static final Event<Listener> event = new Event<>();
    private static final Event<ListenerEx> eventEx = new Event<>();

    /**
     * Java picks the overload by the argument's static type. An object that implements both
     * interfaces makes the call ambiguous and needs a cast to choose a channel.
     */
    public static void addListener(Listener listener) {
        event.addListener(listener);
    }

    public static void removeListener(Listener listener) {
        event.removeListener(listener);
    }

    public static void addListener(ListenerEx listener) {
        eventEx.addListener(listener);
    }

    public static void removeListener(ListenerEx listener) {
        eventEx.removeListener(listener);
    }

    /**
     * params is passed to each listener exactly as given; the channel does not parse it.
     */
    public static void onGameEvent(String name, String params) {
        event.notifyListeners(listener -> listener.onGameEvent(name, params));
    }

    public static void onGameAccountDidChange(String account) {
        event.notifyListeners(listener -> listener.onGameAccountDidChange(account));
    }

    public static void onGameLevelDidChange(int level) {
        event.notifyListeners(listener -> listener.onGameLevelDidChange(level));
    }

    public static void onUserLevelDidChange(int level) {
        event.notifyListeners(listener -> listener.onUserLevelDidChange(level));
    }

    /**
     * Level callbacks go to eventEx only, so a listener added through the Listener overload never
     * hears them.
     */
    public static void onLevelStart(int level) {
        eventEx.notifyListeners(listener -> listener.onLevelStart(level));
    }

    public static void onLevelComplete(int level) {
        eventEx.notifyListeners(listener -> listener.onLevelComplete(level));
    }

    public static void onLevelFail(int level) {
        eventEx.notifyListeners(listener -> listener.onLevelFail(level));
    }

    public static void onLevelExit(int level) {
        eventEx.notifyListeners(listener -> listener.onLevelExit(level));
    }
}
