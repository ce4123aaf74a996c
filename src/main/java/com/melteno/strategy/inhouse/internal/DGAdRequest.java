/*
 * Pairs an ad adapter with its listener and the two timeouts for one load request. The object
 * stores these values and forwards loadAd and invalidate to the adapter; it does no timing itself.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.strategy.inhouse.type.DGAdErrorCode;

/**
 * One ad request queued on DGAdRequestMgr: when sent, its adapter loads the network's ad.
 */
public class DGAdRequest {
    /**
     * The answer from onRequestWillSent decides what happens when the request is due: send it,
     * skip it, or discard it.
     */
    public enum Code { Send, Skip, Discard }

    public interface Listener {
        Code onRequestWillSent(DGAdRequest request);
        void onRequestLoaded(DGAdRequest request);
        void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode);
        void onRequestTimeout(DGAdRequest request);
        void onRequestDiscard(DGAdRequest request);
    }

    private final DGAdAdapter mAdapter;
    private Listener mListener;
    private final long mTimeout;
    private final long mDiscardTimeout;

    public DGAdRequest(DGAdAdapter adapter, Listener listener, long timeout, long discardTimeout) {
        mAdapter = adapter;
        mListener = listener;
        mTimeout = timeout;
        mDiscardTimeout = discardTimeout;
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * The id is the adapter's platform id, so requests for the same platform share an id.
     */
    public String getRequestId() {
        return mAdapter.getPlatformId();
    }

    public long getTimeout() {
        return mTimeout;
    }

    public long getDiscardTimeout() {
        return mDiscardTimeout;
    }

    public void loadAd() {
        mAdapter.loadAd();
    }

    /**
     * The listener is nulled before the adapter is invalidated, so getListener returns null
     * afterwards.
     */
    public void invalidate() {
        mListener = null;
        mAdapter.invalidate();
    }
}
