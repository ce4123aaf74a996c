/*
 * Pairs a bidding adapter with the listener and the two timeouts for one bid request. The object
 * only stores these values and forwards loadBid and invalidate to the adapter; it does no timing
 * itself.
 */
package com.melteno.strategy.inhouse.bidding;

/**
 * One bid request queued on DGAdBidRequestMgr: its adapter asks the network for a bid.
 */
public class DGAdBidRequest {
    /**
     * Each callback receives the request itself, so one listener can serve many queued requests.
     */
    public interface Listener {
        void onBidRequestLoaded(DGAdBidRequest request);
        void onBidRequestFailed(DGAdBidRequest request, String error);
        void onBidRequestTimeout(DGAdBidRequest request);
        void onBidRequestDiscard(DGAdBidRequest request);
    }

    private final DGAdBidAdapter mAdapter;
    private Listener mListener;
    private final long mTimeout;
    private final long mDiscardTimeout;

    public DGAdBidRequest(DGAdBidAdapter adapter, Listener listener, long timeout, long discardTimeout) {
        mAdapter = adapter;
        mListener = listener;
        mTimeout = timeout;
        mDiscardTimeout = discardTimeout;
    }

    public DGAdBidAdapter getAdapter() {
        return mAdapter;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * The id is the adapter's platform id, so two requests for the same platform share an id.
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

    public void loadBid() {
        mAdapter.loadBid();
    }

    /**
     * The listener is dropped before the adapter is invalidated, so getListener returns null from
     * then on and callers must check for it.
     */
    public void invalidate() {
        mListener = null;
        mAdapter.invalidate();
    }
}
