/*
 * Watches the main thread from one background worker: each cycle posts a no-op tick to the main
 * looper, polls every 50 ms for it to run, and reports a stall once the wait passes the timeout.
 * start() builds a single-thread executor running WatchDogRunnable, and stop() clears mRunning and
 * interrupts that thread through shutdownNow. handleAnr filters stalls through a dedupe window
 * measured from the last reported one and updates the counters behind the getters. It then hands a
 * main-thread stack snapshot to the Callback on the worker thread.
 */
package com.lanvavo.diguogameshow.anr.watchdog;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvavo.diguogameshow.anr.AnrLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ANR WatchDog Wrapper
 * <p>
 * A background thread that detects ANR by monitoring main thread responsiveness.
 * <p>
 * <b>Detection Algorithm:</b>
 * <ol>
 *   <li>Record uptime on worker thread</li>
 *   <li>Post a tick Runnable to the main thread</li>
 *   <li>Worker checks for tick completion every 50ms</li>
 *   <li>If main thread doesn't respond within timeout, triggers ANR callback</li>
 * </ol>
 * <p>
 * <b>Features:</b>
 * <ul>
 *   <li>Single background thread</li>
 *   <li>Configurable timeout and check interval (default interval 5 seconds)</li>
 *   <li>Automatic debugger detection and skip</li>
 *   <li>Stack trace capture on ANR</li>
 *   <li>ANR deduplication within time window</li>
 *   <li>Statistics collection</li>
 * </ul>
 */
public class ANRWatchDogWrapper {

    private static final String PREFIX = "[BaseLinkAnrWatchDog] ";
    private static final String DEFAULT_THREAD_NAME = "ANR-WatchDog";

    /**
     * Called on the watchdog worker thread, not the main thread; timestamp is wall-clock
     * milliseconds, and mainThreadDuration is how long the tick was waited for, not the full
     * length of the stall.
     */
    public interface Callback {
        void onAnrDetected(long timestamp, String mainThreadStackTrace, long mainThreadDuration);
    }

    private final long mTimeoutMs;
    private final long mIntervalMs;
    /**
     * Stalls closer than this many milliseconds to the last reported one are counted as skipped
     * instead of reaching the callback.
     */
    private final long mDedupeWindowMs;
    
    private final Handler mMainHandler;
    
    private boolean mRunning;
    private ExecutorService mExecutor;
    private Callback mCallback;
    
    private boolean mIgnoreDebugger;
    
    /**
     * Wall-clock time of the last stall passed to the callback; zero means none yet, which lets
     * the next stall pass the dedupe check.
     */
    private long mLastReportTime;
    /**
     * Set for every detected stall, including those the dedupe window skips.
     */
    private long mLastAnrTime;
    private int mAnrCount;
    private int mDedupeSkippedCount;

    public ANRWatchDogWrapper(long timeoutMs) {
        this(timeoutMs, 5000, 60000);
    }

    public ANRWatchDogWrapper(long timeoutMs, long intervalMs) {
        this(timeoutMs, intervalMs, 60000);
    }

    /**
     * The Handler is bound to the main looper, so this constructor can run on any thread and ticks
     * always run on the main thread.
     */
    public ANRWatchDogWrapper(long timeoutMs, long intervalMs, long dedupeWindowMs) {
        mTimeoutMs = timeoutMs;
        mIntervalMs = intervalMs;
        mDedupeWindowMs = dedupeWindowMs;
        
        mRunning = false;
        mMainHandler = new Handler(Looper.getMainLooper());
        
        mIgnoreDebugger = true;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setIgnoreDebugger(boolean ignore) {
        mIgnoreDebugger = ignore;
    }

    public void start() {
        if (mRunning) {
            AnrLogger.w(PREFIX, "WatchDog already running");
            return;
        }

        AnrLogger.d(PREFIX, "Starting WatchDog with timeout: " + mTimeoutMs + "ms");
        
        mRunning = true;
        // A new factory is made on every start(), so its counter begins at 1 each time and the
        // single worker is named ANR-WatchDog-1.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(0);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, DEFAULT_THREAD_NAME + "-" + count.incrementAndGet());
            }
        });
        mExecutor.execute(new WatchDogRunnable());
    }

    public void stop() {
        if (mRunning) {
            AnrLogger.d(PREFIX, "Stopping WatchDog");
            mRunning = false;
            if (mExecutor != null) {
                // shutdownNow interrupts the worker, so a sleep in either loop throws and the run
                // loop ends without waiting out the interval.
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public long getLastAnrTime() {
        return mLastAnrTime;
    }

    public int getAnrCount() {
        return mAnrCount;
    }

    public int getDedupeSkippedCount() {
        return mDedupeSkippedCount;
    }

    public void resetStatistics() {
        mLastAnrTime = 0;
        mAnrCount = 0;
        mDedupeSkippedCount = 0;
        mLastReportTime = 0;
    }

    private class WatchDogRunnable implements Runnable {
        @Override
        public void run() {
            // One cycle lasts the tick wait plus mIntervalMs, so with a responsive main thread and
            // the defaults a check starts a little over every 5 seconds.
            while (mRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    checkForAnr();
                    Thread.sleep(mIntervalMs);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    AnrLogger.e(PREFIX, "Error in WatchDog loop", e);
                }
            }
        }

        private void checkForAnr() {
            // With the debugger check on, a session paused at a breakpoint is not reported; the
            // cycle just sleeps the interval.
            if (mIgnoreDebugger && isDebuggerAttached()) {
                AnrLogger.d(PREFIX, "Debugger attached, skipping ANR check");
                return;
            }

            long startUptime = SystemClock.uptimeMillis();
            // A new flag each cycle: a tick left from a stalled cycle may run later, but it only
            // sets its own old flag and cannot mark a newer cycle as answered.
            final AtomicBoolean tickExecuted = new AtomicBoolean(false);

            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    tickExecuted.set(true);
                }
            };

            mMainHandler.post(tick);

            long waitStartUptime = SystemClock.uptimeMillis();
            
            // The wait uses the uptime clock, which wall-clock changes do not shift, and is
            // checked only after each 50 ms sleep. Example: with a 5000 ms timeout and a blocked
            // main thread, the check first passes just over 5000 ms, and that waited value becomes
            // the duration. If mRunning clears, the loop exits without a report.
            while (!tickExecuted.get() && mRunning) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws, so it is restored here. The
                    // outer loop then ends even if a later start() has set mRunning again.
                    Thread.currentThread().interrupt();
                    return;
                }

                long currentUptime = SystemClock.uptimeMillis();
                long waitedTime = currentUptime - waitStartUptime;

                if (waitedTime > mTimeoutMs) {
                    handleAnr(startUptime, waitedTime);
                    // The stalled tick stays queued and the next cycle posts a new one, so a stall
                    // lasting past the pause is detected again and then falls under the dedupe
                    // window.
                    return;
                }
            }
        }

        private void handleAnr(long anrStartUptime, long duration) {
            // Dedupe uses wall-clock time. Example with a 60000 ms window: stalls at t, t+30 s and
            // t+70 s are reported, skipped, reported, because a skip does not move
            // mLastReportTime.
            long currentTime = System.currentTimeMillis();
            
            mLastAnrTime = currentTime;

            if (mLastReportTime > 0 && (currentTime - mLastReportTime) < mDedupeWindowMs) {
                mDedupeSkippedCount++;
                AnrLogger.d(PREFIX, "ANR detected but within dedupe window (" + mDedupeWindowMs + "ms), skipping report. Skipped count: " + mDedupeSkippedCount);
                return;
            }

            mAnrCount++;
            mLastReportTime = currentTime;

            AnrLogger.d(PREFIX, "ANR detected! Duration: " + duration + "ms");

            // Taken after the timeout, so it shows where the main thread is at capture time, which
            // may differ from where the stall began.
            String stackTrace = captureMainThreadStackTrace();
            
            if (mCallback != null) {
                mCallback.onAnrDetected(currentTime, stackTrace, duration);
            }
        }

        private String captureMainThreadStackTrace() {
            StringBuilder sb = new StringBuilder();
            sb.append("Main Thread Stack Trace:\n");
            
            try {
                Thread mainThread = Looper.getMainLooper().getThread();
                StackTraceElement[] stackTrace = mainThread.getStackTrace();
                
                for (StackTraceElement element : stackTrace) {
                    sb.append("    at ")
                            .append(element.getClassName())
                            .append(".")
                            .append(element.getMethodName())
                            .append("(")
                            .append(element.getFileName())
                            .append(":")
                            .append(element.getLineNumber())
                            .append(")\n");
                }
            } catch (Exception e) {
                // The header is kept and the error message added, so the callback always receives
                // a non-null string.
                sb.append("Error capturing stack trace: ").append(e.getMessage());
            }
            
            return sb.toString();
        }

        private boolean isDebuggerAttached() {
            return Debug.isDebuggerConnected();
        }
    }
}
