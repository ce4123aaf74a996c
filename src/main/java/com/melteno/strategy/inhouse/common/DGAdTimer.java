/*
 * Runs a callback on the main thread after an interval, once or repeatedly, through one shared
 * main-looper Handler. scheduleNow starts the timer, and each tick either reposts itself or marks
 * the timer invalid. pause saves the time left until the next tick, and resume posts that
 * remainder. invalidate cancels for good, after which every call returns early.
 */
package com.melteno.strategy.inhouse.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A main-thread timer: scheduleNow runs the runnable after the interval (again and again when it
 * repeats) until invalidate; pause keeps the time left and resume goes on from there.
 */
public class DGAdTimer {
    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    /**
     * One handler serves all timers; each timer cancels only its own mTick.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final TimerRunnable mRunnable;
    private final long mInterval;
    private final boolean mRepeats;
    private final Object mUserInfo;
    private boolean mValid = true;
    private boolean mPaused = false;
    /**
     * The uptime at which the next tick is due, used by pause to compute the time left.
     */
    private long mFireAt = 0;
    private long mRemaining = 0;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mValid || mPaused) return;
            if (mRepeats) {
                // A repeating timer reposts before running the callback, so a callback that calls
                // invalidate also removes the tick just posted.
                post(mInterval);
            } else {
                // A one-shot timer is marked invalid before its callback runs, so a later
                // scheduleNow does nothing.
                mValid = false;
            }
            mRunnable.run(DGAdTimer.this);
        }
    };

    public DGAdTimer(TimerRunnable runnable, long ms, boolean repeats) {
        this(runnable, ms, repeats, null);
    }

    public DGAdTimer(TimerRunnable runnable, long ms, boolean repeats, Object userInfo) {
        mRunnable = runnable;
        mInterval = ms;
        mRepeats = repeats;
        mUserInfo = userInfo;
    }

    private void post(long delay) {
        // Any pending tick is removed first, so at most one tick is queued per timer.
        sHandler.removeCallbacks(mTick);
        mFireAt = SystemClock.uptimeMillis() + delay;
        sHandler.postDelayed(mTick, delay);
    }

    public void scheduleNow() {
        if (!mValid) return;
        mPaused = false;
        post(mInterval);
    }

    public void invalidate() {
        mValid = false;
        sHandler.removeCallbacks(mTick);
    }

    public boolean isValid() {
        return mValid;
    }

    public void pause() {
        if (!mValid || mPaused) return;
        mPaused = true;
        // Example: a 1000 ms tick paused 400 ms after posting leaves 600, and resume posts 600; a
        // tick that is already overdue gives 0.
        mRemaining = Math.max(0, mFireAt - SystemClock.uptimeMillis());
        sHandler.removeCallbacks(mTick);
    }

    public void resume() {
        if (!mValid || !mPaused) return;
        mPaused = false;
        post(mRemaining);
    }

    public Object getUserInfo() {
        return mUserInfo;
    }
}
