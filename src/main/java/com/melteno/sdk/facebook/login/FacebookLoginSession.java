package com.melteno.sdk.facebook.login;

import java.util.UUID;

/**
 * Tracks the active login by a UUID carried through the Intent and saved
 * state. A restored login whose id no longer matches the active one is
 * treated as stale.
 */
final class FacebookLoginSession {
    /**
     * A static field, so a process restart clears it. Restored proxies then fail the id match.
     */
    private static String activeSessionId;

    private FacebookLoginSession() {
    }

    static String begin() {
        String sessionId = UUID.randomUUID().toString();
        setActiveSession(sessionId);
        return sessionId;
    }

    static void setActiveSession(String sessionId) {
        activeSessionId = sessionId;
    }

    static void clearActiveSession() {
        activeSessionId = null;
    }

    static void complete(String sessionId) {
        // A delayed completion from a finished login must not close a newer one.
        if (sessionId != null && sessionId.equals(activeSessionId)) {
            clearActiveSession();
        }
    }

    static boolean isStaleRestoredLogin(boolean loginStarted, String sessionId) {
        // A login not yet started is never stale, whatever its id.
        if (!loginStarted) {
            return false;
        }
        return sessionId == null || !sessionId.equals(activeSessionId);
    }

    static boolean isResumedWithoutResult(boolean loginStarted, boolean pausedAfterLoginStart,
            boolean resultHandled) {
        // True only after the login started, the activity paused, and no result or error was
        // handled.
        return loginStarted && pausedAfterLoginStart && !resultHandled;
    }
}
