package com.melteno.baselink.session;

/**
 * The current session, as the native BaseLink.getCurrentSessionInfo fills it.
 */
public class SessionInfo {
    public String sessionId;
    /** Milliseconds since the epoch. */
    public long startTime;
    /** Foreground length in milliseconds. */
    public long duration;
    /** 0 none, 1 active, 2 in background. */
    public int state;
}
