package com.melteno.baselink.session;

/**
 * Receives session lifecycle events. Only onSessionStart must be implemented; the other callbacks
 * default to doing nothing.
 */
public interface SessionDelegate {
    /**
     *
     * @param session UUID
     */
    default void onSessionWillStart(String session){

    }

    /**
     *
     * @param session UUID
     * @param lastSessionDuration length of the previous session, milliseconds
     * @param lastActivityTime time of the previous session's last activity, milliseconds
     */
    void onSessionStart(String session, long lastSessionDuration, long lastActivityTime);

    default void onSessionPause(String session, long duration) {}

    /**
     *
     * @param session UUID
     * @param interval milliseconds
     * @param length total length of heartbeats
     */
    default void onHeartbeat(String session, long interval, long length) {}
}
