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
     * @param startTime milliseconds
     * @param sessionLength milliseconds
     */
    void onSessionStart(String session, long startTime, long sessionLength);

    default void onSessionPause(String session, long duration) {}

    /**
     *
     * @param session UUID
     * @param interval milliseconds
     * @param length total length of heartbeats
     */
    default void onHeartbeat(String session, long interval, long length) {}
}
