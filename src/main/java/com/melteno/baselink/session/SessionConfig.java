package com.melteno.baselink.session;

/**
 * Session settings read by the native BaseLink.configure (field names are its contract).
 */
public class SessionConfig {
    /** Seconds in background after which coming back starts a new session. */
    public int sessionInterval = 20 * 60;
    /** Seconds between heartbeats. */
    public int heartbeatInterval = 3 * 60;
    /** Seconds between duration updates. */
    public double updateInterval = 30.0;

    public void setSessionInterval(int seconds) {
        sessionInterval = seconds;
    }

    public void setHeartbeatInterval(int seconds) {
        heartbeatInterval = seconds;
    }

    public void setUpdateInterval(double seconds) {
        updateInterval = seconds;
    }
}
