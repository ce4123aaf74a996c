/*
 * Fans analytics calls out to every registered TAForwardingListener. Each public dispatch method
 * wraps its listener call in a lambda and hands it to dispatch, which invokes it on each listener
 * in registration order. JSON objects and string arrays are copied separately for each listener,
 * so a listener that changes its copy affects neither the caller nor the other listeners.
 * Registration is package-private, while dispatching is public.
 */
package com.melteno.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TAForwardingDispatcher {

    /**
     * Copy-on-write list: dispatch iterates over a snapshot, so listeners may be added or removed,
     * from another thread or from inside a callback, during a dispatch.
     */
    private static final List<TAForwardingListener> LISTENERS = new CopyOnWriteArrayList<>();

    private TAForwardingDispatcher() {
    }

    static void addForwardingListener(TAForwardingListener listener) {
        // Skips a listener that is already present by equals, so registering the same listener
        // twice does not deliver calls to it twice.
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    static void removeForwardingListener(TAForwardingListener listener) {
        LISTENERS.remove(listener);
    }

    static void clearForwardingListenersForTesting() {
        LISTENERS.clear();
    }

    public static void dispatchTrack(String eventName, JSONObject properties) {
        // Null properties are passed through as null here. The other JSON dispatchers clone
        // unconditionally: a null there makes cloneJson throw inside the lambda, dispatch swallows
        // it, and no listener receives that call.
        if (properties == null) {
            dispatch(listener -> listener.onTrack(eventName, null));
            return;
        }
        dispatch(listener -> listener.onTrack(eventName, cloneJson(properties)));
    }

    public static void dispatchSetSuperProperties(JSONObject properties) {
        dispatch(listener -> listener.onSetSuperProperties(cloneJson(properties)));
    }

    public static void dispatchUnsetSuperProperties(String... properties) {
        dispatch(listener -> listener.onUnsetSuperProperties(cloneArray(properties)));
    }

    public static void dispatchClearSuperProperties() {
        dispatch(TAForwardingListener::onClearSuperProperties);
    }

    public static void dispatchUserSet(JSONObject properties) {
        dispatch(listener -> listener.onUserSet(cloneJson(properties)));
    }

    public static void dispatchUserSetOnce(JSONObject properties) {
        dispatch(listener -> listener.onUserSetOnce(cloneJson(properties)));
    }

    public static void dispatchUserAdd(JSONObject properties) {
        dispatch(listener -> listener.onUserAdd(cloneJson(properties)));
    }

    public static void dispatchUserAppend(JSONObject properties) {
        dispatch(listener -> listener.onUserAppend(cloneJson(properties)));
    }

    public static void dispatchUserUnset(String... properties) {
        dispatch(listener -> listener.onUserUnset(cloneArray(properties)));
    }

    public static void dispatchUserDelete() {
        dispatch(TAForwardingListener::onUserDelete);
    }

    public static void dispatchLogin(String accountId) {
        dispatch(listener -> listener.onLogin(accountId));
    }

    public static void dispatchLogout() {
        dispatch(TAForwardingListener::onLogout);
    }

    private static void dispatch(ListenerCall call) {
        for (TAForwardingListener listener : LISTENERS) {
            try {
                // An exception from one listener is caught and dropped, so the remaining listeners
                // still receive the call. Errors are not caught.
                call.call(listener);
            } catch (Exception ignored) {
            }
        }
    }

    private static JSONObject cloneJson(JSONObject properties) {
        try {
            // Copies by serializing and reparsing. If the reparse fails, the listener receives an
            // empty object instead.
            return new JSONObject(properties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String[] cloneArray(String[] values) {
        return values.clone();
    }

    private interface ListenerCall {
        void call(TAForwardingListener listener);
    }
}
