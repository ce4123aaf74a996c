/*
 * Accumulates elapsed time in two millisecond counters, a session total and time since the last
 * event, persisted in UserPrefs under keys built from storagePrefix. start() records a nanoTime
 * reference, and each update() adds the time since it to both counters. The counters outlive this
 * object but the reference does not, so a new instance resumes counting only after start().
 */
package com.melteno.common.util;

import com.melteno.common.DGLog;
import com.melteno.common.UserPrefs;

import java.util.concurrent.TimeUnit;

public class SessionTimeTracker {

    /**
     * Zero means not tracking: update() ignores calls and isTracking() returns false until start()
     * sets it.
     */
    private long lastTimeNanos = 0;

    private final String storagePrefix;
    private final String sessionTimeKey;
    private final String lastEventTimeKey;

    private final static String TAG = "SessionTimeTracker";

    public SessionTimeTracker(String storagePrefix) {
        this.storagePrefix = storagePrefix;
        sessionTimeKey = storagePrefix + "current_session_time";
        lastEventTimeKey = storagePrefix + "last_event_session_time";
    }

    public void start() {
        lastTimeNanos = System.nanoTime();
        DGLog.d(TAG, StringUtil.format("(%s) start tracking: lastTimeNanos=%d", storagePrefix, lastTimeNanos));
    }

    public void update() {
        if (lastTimeNanos == 0) return;
        final long timeNanos = System.nanoTime();
        final long timeDiffNanos = timeNanos - lastTimeNanos;
        final long timeDiffMs = TimeUnit.MILLISECONDS.convert(timeDiffNanos, TimeUnit.NANOSECONDS);
        // The reference only moves once a full second has been added, so short gaps build up
        // instead of being dropped: updates 400 ms and then 1300 ms after start add nothing, then
        // 1300 ms to each counter.
        if (timeDiffMs >= 1000) {
            setSessionTime(getSessionTime() + timeDiffMs);
            setLastEventTime(getLastEventTime() + timeDiffMs);
            lastTimeNanos = timeNanos;
            DGLog.d(TAG, StringUtil.format("(%s) update: lastTimeNanos=%d", storagePrefix, lastTimeNanos));
        }
    }

    public void resetLastEventTime() {
        setLastEventTime(0);
    }

    public long getSessionTime() {
        return UserPrefs.getLongForKey(sessionTimeKey, 0);
    }

    public long getSessionTimeInSeconds() {
        // Integer division truncates, so 2999 ms reports as 2 seconds.
        return getSessionTime() / 1000;
    }

    public void setSessionTime(long timeMs) {
        UserPrefs.setLongForKey(sessionTimeKey, timeMs);
        DGLog.d(TAG, StringUtil.format("(%s) update: setSessionTime=%d", storagePrefix, timeMs));
    }

    public long getLastEventTime() {
        return UserPrefs.getLongForKey(lastEventTimeKey, 0);
    }

    public long getLastEventTimeInSeconds() {
        return getLastEventTime() / 1000;
    }

    public void setLastEventTime(long timeMs) {
        UserPrefs.setLongForKey(lastEventTimeKey, timeMs);
        DGLog.d(TAG, StringUtil.format("(%s) update: setLastEventTime=%d", storagePrefix, timeMs));
    }

    public void clear() {
        DGLog.d(TAG, StringUtil.format("(%s) clear", storagePrefix));
        lastTimeNanos = 0;
        setSessionTime(0);
        setLastEventTime(0);
    }

    public boolean isTracking() {
        return lastTimeNanos != 0;
    }
}
