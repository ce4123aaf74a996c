/*
 * Queues ad bid requests and sends each one to its adapter, with at most one request in flight per
 * ad type and platform pair. A repeating schedule timer moves requests from the waiting list to
 * the in-flight list, one per tick at most, and stops itself once nothing is waiting. Each
 * in-flight request may get a timeout timer and later a discard timer, which are kept in two maps
 * keyed by request. The request ends when the adapter answers through the listener callbacks, when
 * it is cancelled, or when it is discarded. The waiting list, the in-flight list and the timer
 * maps are shared by all of these paths.
 */
package com.melteno.strategy.inhouse.bidding;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.common.DGAdTimerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Used as a process-wide singleton and registers itself as the listener of every adapter it sends,
 * so bid results come back here.
 */
public class DGAdBidRequestMgr implements DGAdBidAdapter.Listener {

    private static final String TAG = "DGAdBidRequestMgr";
    /**
     * Set by addRequest; pause and resume do nothing until the first request has been added.
     */
    private boolean mRunning = false; // 是否开始竞价
    private static DGAdBidRequestMgr mInstance;
    /**
     * -1 means no slot is held in DGAdTimerGroup; startSchedule takes a slot and stopSchedule
     * gives it back.
     */
    private int mTimerIndex = -1;
    /**
     * Period of the schedule timer in milliseconds; each tick releases at most one waiting
     * request.
     */
    private long mScheduleInterval = 500L;
    private DGAdTimer mScheduleTimer = null;
    private Runnable mScheduleRunnable = null;
    /**
     * Kept in insertion order, and onSchedule scans it from the front.
     */
    private ArrayList<DGAdBidRequest> mWaitings = new ArrayList<>();
    /**
     * Holds requests from sendBidRequest until a response, a failure, a cancel or a discard.
     */
    private ArrayList<DGAdBidRequest> mRequestings = new ArrayList<>();
    /**
     * A request appears in at most one of the two maps at a time, because onTimeout removes the
     * timeout entry before it adds a discard entry.
     */
    private Map<DGAdBidRequest, DGAdTimer> mTimers = new HashMap<>();
    private Map<DGAdBidRequest, DGAdTimer> mDiscardTimers = new HashMap<>();

    /**
     * Created lazily; synchronized so concurrent first calls get the same instance.
     */
    public static synchronized DGAdBidRequestMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdBidRequestMgr();
        }
        return mInstance;
    }

    public void destroy() {
        cancelAll();
    }

    /**
     * Calling this again while the schedule runs does no harm, because startSchedule returns at
     * once when a slot is already held.
     */
    public void addRequest(DGAdBidRequest request) {
        mWaitings.add(request);
        mRunning = true;
        startSchedule();
    }

    /**
     * Matches by identity, checks in-flight requests before waiting ones and stops at the first
     * hit. An unknown request is ignored, and no listener callback is made.
     */
    public void cancelRequest(DGAdBidRequest r) {
        for (DGAdBidRequest request : mRequestings) {
            if (request == r) {
                clearRequestTimer(request);
                mRequestings.remove(request);
                request.invalidate();
                return;
            }
        }
        for (DGAdBidRequest request : mWaitings) {
            if (request == r) {
                clearRequestTimer(request);
                mWaitings.remove(request);
                request.invalidate();
                break;
            }
        }
    }

    /**
     * Matches are gathered first and cancelled afterwards, so neither list is changed while it is
     * being iterated.
     */
    public void cancelAllRequestByLisener(DGAdBidRequest.Listener listener) {
        ArrayList<DGAdBidRequest> list = new ArrayList<>();

        for (DGAdBidRequest r : mRequestings) {
            if (r.getListener() == listener) {
                list.add(r);
            }
        }
        for (DGAdBidRequest r : mWaitings) {
            if (r.getListener() == listener) {
                list.add(r);
            }
        }
        for (DGAdBidRequest r : list) {
            cancelRequest(r);
        }
    }

    /**
     * The schedule is stopped first so no tick can move a request while the lists are torn down;
     * requests are invalidated without notifying their listeners.
     */
    public void cancelAll() {
        stopSchedule();
        for (DGAdTimer t : mTimers.values()) {
            t.invalidate();
        }
        for (DGAdTimer t : mDiscardTimers.values()) {
            t.invalidate();
        }
        for (DGAdBidRequest r : mRequestings) {
            r.invalidate();
        }
        for (DGAdBidRequest r : mWaitings) {
            r.invalidate();
        }
        mTimers.clear();
        mDiscardTimers.clear();
        mRequestings.clear();
        mWaitings.clear();
    }

    /**
     * requestId must not be null, because equals is called on it.
     */
    public boolean hasRequest(String requestId) {
        for (DGAdBidRequest r : mRequestings) {
            if (requestId.equals(r.getRequestId())) {
                return true;
            }
        }
        for (DGAdBidRequest r : mWaitings) {
            if (requestId.equals(r.getRequestId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only in-flight requests count; onSchedule relies on this to block a second request for the
     * same pair.
     */
    public boolean hasRequestAd(DGAdType adtype, DGAdPlatform dgAdPlatform) {
        for (DGAdBidRequest r : mRequestings) {
            if (r.getAdapter().getAdType() == adtype && r.getAdapter().getPlatform() == dgAdPlatform) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null and logs when the adapter belongs to no tracked request. The adapter must not
     * be null, since the log calls getPlatformId on it.
     */
    public DGAdBidRequest queryRequestByAdapter(DGAdBidAdapter adapter) {
        for (DGAdBidRequest r : mRequestings) {
            if (r.getAdapter() == adapter) {
                return r;
            }
        }
        for (DGAdBidRequest r : mWaitings) {
            if (r.getAdapter() == adapter) {
                return r;
            }
        }
        DGAdLog.INSTANCE.e(TAG, "queryRequestByAdapter:" + adapter.getPlatformId());
        return null;
    }

    /**
     * Stops the scheduler and releases its slot, but only pauses request timers, so their
     * remaining time is kept for resume.
     */
    public void pause() {
        if (mRunning) {
            stopSchedule();
            for (DGAdTimer t : mTimers.values()) {
                if (t.isValid()) {
                    t.pause();
                }
            }
            for (DGAdTimer t : mDiscardTimers.values()) {
                if (t.isValid()) {
                    t.pause();
                }
            }
        }
    }

    /**
     * Restarts the scheduler even if nothing is waiting; the first tick then stops it again.
     */
    public void resume() {
        if (mRunning) {
            startSchedule();
            for (DGAdTimer t : mTimers.values()) {
                if (t.isValid()) {
                    t.resume();
                }
            }
            for (DGAdTimer t : mDiscardTimers.values()) {
                if (t.isValid()) {
                    t.resume();
                }
            }
        }
    }

    private void startSchedule() {
        // The guard on mTimerIndex means only the first start takes a group slot and computes a
        // delay; the mScheduleRunnable null check keeps a second delayed start from being posted.
        if (-1 == mTimerIndex) {
            mTimerIndex = DGAdTimerGroup.getInstance().addIndex();
            long delayMs = DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
            DGAdLog.INSTANCE.d(TAG, "startSchedule delayMsFromNowByIndex:" + mTimerIndex + " => " + delayMs);
            // The group gives the delay that aligns this schedule with its slot; zero or less
            // starts at once, otherwise the start is posted to the main thread.
            if (delayMs <= 0) {
                _startSchedule();
            } else {
                if (mScheduleRunnable == null) {
                    mScheduleRunnable = new Runnable() {
                        @Override
                        public void run() {
                            _startSchedule();
                        }
                    };

                    DGAdHandler.INSTANCE.postInMain(mScheduleRunnable, delayMs);
                }
            }
        }
    }

    private void _startSchedule() {
        // Creates the repeating schedule timer only once; a second call just logs.
        if (null == mScheduleTimer) {
            DGAdLog.INSTANCE.d(TAG, "startSchedule: " + mScheduleInterval);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mScheduleInterval, true);
            mScheduleTimer.scheduleNow();
        } else {
            DGAdLog.INSTANCE.d(TAG, "schedule has already started!");
        }
    }

    /**
     * Example: banner/X is in flight and waiting holds [B banner/X, C video/Y]. B is skipped and C
     * is sent; B waits on later ticks until banner/X finishes.
     */
    private void onSchedule(DGAdTimer t) {
        for (int i = 0; i < mWaitings.size(); i++) {
            DGAdBidRequest r = mWaitings.get(i);
            if (hasRequestAd(r.getAdapter().getAdType(), r.getAdapter().getPlatform()) == false) {
                // The loop breaks right after removal, so the shifted indices never matter and one
                // request leaves per tick.
                mWaitings.remove(i);
                sendBidRequest(r);
                break;
            } else {
                DGAdLog.INSTANCE.d(TAG, "AdTag " + r.getAdapter().getAdType() + " bidding 跳过(已在请求)" + r.getAdapter().getPlatformId());
            }
        }
        if (mWaitings.isEmpty()) {
            stopSchedule();
        }
    }

    /**
     * Cancels a pending delayed start before stopping the timer, so a posted runnable cannot
     * recreate the timer afterwards.
     */
    private void stopSchedule() {
        if (mScheduleRunnable != null) {
            DGAdHandler.INSTANCE.cancelRunnable(mScheduleRunnable);
            mScheduleRunnable = null;
        }
        if (mTimerIndex != -1) {
            DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
            mTimerIndex = -1;
        }
        _stopSchedule();
    }

    private void _stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * Timer choice: a positive timeout gets a timeout timer; otherwise a positive discard timeout
     * gets a discard timer; with neither, the request stays in flight until its adapter reports.
     */
    private void sendBidRequest(DGAdBidRequest r) {
        DGAdLog.INSTANCE.d(TAG, "AdTag " + r.getAdapter().getAdType() + " bidding 发送竞价请求: %s" + r.getAdapter().getPlatformId());
        // The request is added before loadBid, so a callback made during loadBid still finds it.
        mRequestings.add(r);
        if (r.getTimeout() > 0) {
            DGAdTimer t = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onTimeout(timer);
                }
            }, r.getTimeout(), false, r);
            mTimers.put(r, t);
            t.scheduleNow();
        } else {
            if (r.getDiscardTimeout() > 0) { // 超时时长为0，则使用丢弃超时
                DGAdTimer t = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onDiscardTimeout(timer);
                    }
                }, r.getDiscardTimeout(), false, r);
                mDiscardTimers.put(r, t);
                t.scheduleNow();
            }
        }
        r.getAdapter().setListener(this);
        r.loadBid();
    }

    @Override
    public void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid) {
        DGAdLog.INSTANCE.d(TAG, "onBidRequestLoaded:" + adapter.getPlatformId());
        // A null result means the request was cancelled or discarded, so the late adapter is
        // invalidated instead.
        DGAdBidRequest r = queryRequestByAdapter(adapter);
        if (r != null) {
            // A response that arrives after a timeout but before the discard still counts as
            // loaded, because the discard timer is cleared here.
            clearRequestTimer(r);
            mRequestings.remove(r);
            if (r.getListener() != null) {
                r.getListener().onBidRequestLoaded(r);
            }
        } else {
            if (adapter != null) {
                adapter.invalidate();
            }
        }
    }

    @Override
    public void handleBidResponseFailure(DGAdBidAdapter adapter, String errorMsg) {
        DGAdLog.INSTANCE.d(TAG, "onBidRequestFailed:" + adapter.getPlatformId() + adapter.getAdType() + " error:%s" + errorMsg);
        DGAdBidRequest r = queryRequestByAdapter(adapter);
        if (r != null) {
            clearRequestTimer(r);
            mRequestings.remove(r);
            if (r.getListener() != null) {
                r.getListener().onBidRequestFailed(r, errorMsg);
            }
        } else {
            if (adapter != null) {
                adapter.invalidate();
            }
        }
    }

    /**
     * A timeout tells the listener but keeps the request in flight, so its pair stays blocked
     * until the discard.
     */
    private void onTimeout(DGAdTimer t) {
        DGAdBidRequest r = (DGAdBidRequest) t.getUserInfo();
        DGAdLog.INSTANCE.d(TAG, "onTimeout:" + r.getRequestId());
        mTimers.remove(r);
        t.invalidate();
        if (r.getListener() != null) {
            r.getListener().onBidRequestTimeout(r);
        }
        // Without an adapter the request is only removed, with no discard callback.
        if (r.getAdapter() == null) {
            mRequestings.remove(r);
        } else {
            // Example: timeout 3000 and discard 5000 give a 2000 ms discard timer, which fires
            // 5000 ms after sending. A discard timeout at or below the timeout discards at once.
            long delay = r.getDiscardTimeout() - r.getTimeout();
            if (delay > 0) {
                DGAdTimer discardTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onDiscardTimeout(timer);
                    }
                }, delay, false, r);
                mDiscardTimers.put(r, discardTimer);
                discardTimer.scheduleNow();
            } else {
                mRequestings.remove(r);
                if (r.getListener() != null) {
                    r.getListener().onBidRequestDiscard(r);
                }
                r.invalidate();
            }
        }
    }

    /**
     * Final end of a request: it is untracked, its listener is told it was discarded, and it is
     * invalidated.
     */
    private void onDiscardTimeout(DGAdTimer t) {
        DGAdBidRequest r = (DGAdBidRequest) t.getUserInfo();
        DGAdLog.INSTANCE.d(TAG, r.getAdapter().getAdType() + " onDiscardTimeout:" + r.getAdapter().getPlatformId());
        mDiscardTimers.remove(r);
        t.invalidate();
        mRequestings.remove(r);
        if (r.getListener() != null) {
            r.getListener().onBidRequestDiscard(r);
        }
        r.invalidate();
    }

    /**
     * Each timer is invalidated before its entry is removed, so a removed request gets no later
     * timer callback.
     */
    private void clearRequestTimer(DGAdBidRequest r) {
        if (mTimers.containsKey(r)) {
            mTimers.get(r).invalidate();
            mTimers.remove(r);
        }
        if (mDiscardTimers.containsKey(r)) {
            mDiscardTimers.get(r).invalidate();
            mDiscardTimers.remove(r);
        }
    }
}
