/*
 * Keeps at most one login failure in a static slot guarded by the class lock. deliverOrStore calls
 * the listener directly or writes the slot. dispatchPending takes and clears the slot under the
 * lock and then calls the listener outside it, so a stored failure is handed out once.
 */
package com.melteno.sdk.facebook.login;

import com.cocos2d.melteno.template.FacebookException;
import com.cocos2d.melteno.template.FacebookListener;

/**
 * Holds a login failure that occurred while no listener was available, so it
 * can be delivered once a listener is registered.
 */
final class FacebookLoginPendingFailure {
    private static FacebookException pendingFailure;

    private FacebookLoginPendingFailure() {
    }

    static void deliverOrStore(FacebookListener listener, String message, Throwable cause) {
        FacebookException failure = new FacebookException(-1, message, cause);
        if (listener != null) {
            listener.onLoginError(failure);
            return;
        }
        synchronized (FacebookLoginPendingFailure.class) {
            // A newer failure replaces an older one that was never delivered.
            pendingFailure = failure;
        }
    }

    static void dispatchPending(FacebookListener listener) {
        if (listener == null) {
            return;
        }
        FacebookException failure;
        synchronized (FacebookLoginPendingFailure.class) {
            failure = pendingFailure;
            pendingFailure = null;
        }
        if (failure != null) {
            listener.onLoginError(failure);
        }
    }

    static void clear() {
        synchronized (FacebookLoginPendingFailure.class) {
            pendingFailure = null;
        }
    }
}
