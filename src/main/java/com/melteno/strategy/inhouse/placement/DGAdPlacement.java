/*
 * Requests flow from enableCache through request, which sends bidding entries to DGAdBidRequestMgr
 * and plain entries through queue to DGAdRequestMgr. A won bid comes back in onBidRequestLoaded
 * and is queued as an adapter carrying the bid. Before each send, the managers ask
 * onRequestWillSent whether to send, skip or discard. Loads go into the shared DGAdCacheDataBase,
 * while failures and discards reschedule the entry through retry. mInfos, mBids and the three
 * flags hold all of the placement's state, and destroy turns every later request and bid callback
 * into a no-op.
 */
package com.melteno.strategy.inhouse.placement;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DGRouter;
import com.melteno.googlead.common.model.DGRouterConstant;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBidAdapter;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequest;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequestMgr;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdCacheDataBase;
import com.melteno.strategy.inhouse.internal.DGAdRequest;
import com.melteno.strategy.inhouse.internal.DGAdRequestMgr;
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-house placement of one ad type: once caching is enabled it requests every network entry
 * of its config (a bidding entry bids first, then loads at its bid price), puts each loaded ad in
 * DGAdCacheDataBase, reloads an entry after its ad is taken or fails, and shows a cached ad. Its
 * first result (or an empty config) posts the router signal that lets MAX start loading this type.
 */
public abstract class DGAdPlacement implements DGAdRequest.Listener, DGAdBidRequest.Listener {
    private static final String TAG = "DGAdPlacement";
    /**
     * Paired with DISCARD_TIMEOUT_MS in each DGAdRequest. onRequestTimeout only logs, while
     * onRequestDiscard schedules a retry.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000;
    private static final long DISCARD_TIMEOUT_MS = 60000;
    private static final long BID_TIMEOUT_MS = 5000;
    private static final long BID_DISCARD_TIMEOUT_MS = 10000;
    /**
     * The shortest delay before a failed or discarded entry is requested again.
     */
    private static final long RETRY_MS = 10000;

    private final String mPlacementId;
    private final DGAdPlacementListener mListener;
    private final DGAdType mAdType;
    /**
     * Config entries keyed by platform_id. request only works on ids stored here. A platform_id
     * that appears twice in the config is requested twice, but the map keeps only the later entry.
     */
    private final Map<String, Map<String, Object>> mInfos = new HashMap<>();
    /**
     * Ties an adapter loaded from a won bid to that bid. The pair is dropped on show (reported as
     * a win), on load failure (reported as a loss) and on discard.
     */
    private final Map<DGAdAdapter, DGAdBidAdapter> mBids = new HashMap<>();
    private String mToken = "";
    private boolean mCacheEnabled = false;
    private boolean mDestroyed = false;
    /**
     * Makes notifyMaxStart post the router value at most once per placement.
     */
    private boolean mMaxStartNotified = false;

    protected DGAdPlacement(String placementId, DGAdPlacementListener listener, DGAdType adType) {
        mPlacementId = placementId;
        mListener = listener;
        mAdType = adType;
    }

    protected abstract DGAdAdapter createAdapter(String platformId, Map<String, Object> info);

    /** The DGRouter key that MAX waits for before loading this type. */
    protected abstract String getMaxStartRouterKey();

    public DGAdType getAdtype() {
        return mAdType;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public DGAdPlacementListener getListener() {
        return mListener;
    }

    public void enableCache(boolean enable) {
        // A call with the current value, or any call after destroy, does nothing. Disabling only
        // clears the flag, and onRequestWillSent then returns Skip for queued requests.
        if (mCacheEnabled == enable || mDestroyed) return;
        mCacheEnabled = enable;
        if (!enable) return;
        for (Map<String, Object> info : DGAdConfig.getInstance().getPlatformInfos(mPlacementId)) {
            // String.valueOf turns a missing platform_id into the text "null" instead of throwing.
            String platformId = String.valueOf(info.get("platform_id"));
            mInfos.put(platformId, info);
            request(platformId);
        }
        // With no entries no result can ever arrive, so MAX is released right away instead of
        // waiting forever.
        if (mInfos.isEmpty()) {
            DGAdLog.INSTANCE.e(TAG, mAdType + " placement " + mPlacementId + " has no network entry");
            notifyMaxStart();
        }
        DGAdRequestMgr.getInstance().launch();
    }

    private void request(String platformId) {
        Map<String, Object> info = mInfos.get(platformId);
        // A delayed retry that fires after destroy, or one for an unknown id, stops here.
        if (mDestroyed || info == null) return;
        // Only a JSON boolean true means bidding; a string "true" takes the plain path.
        if (Boolean.TRUE.equals(info.get("bidding"))) {
            DGAdBidRequestMgr.getInstance().addRequest(new DGAdBidRequest(new DGAdBidAdapter(platformId, info, mAdType), this, BID_TIMEOUT_MS, BID_DISCARD_TIMEOUT_MS));
        } else {
            queue(createAdapter(platformId, info));
        }
    }

    private void queue(DGAdAdapter adapter) {
        Map<String, Object> info = adapter.getInfo();
        // Each tuning value is applied only when the config holds a number. For example, "ecpm":
        // 2.5 sets a floor of 2.5, while "ecpm": "2.5" is ignored.
        if (info.get("ecpm") instanceof Number) adapter.setFloorEcpm(((Number) info.get("ecpm")).doubleValue());
        if (info.get("frozen_req_nums") instanceof Number) adapter.setFrozenReqNums(((Number) info.get("frozen_req_nums")).longValue());
        if (info.get("frozen_ms") instanceof Number) adapter.setFrozenMs(((Number) info.get("frozen_ms")).longValue());
        DGAdRequestMgr.getInstance().addRequest(new DGAdRequest(adapter, this, REQUEST_TIMEOUT_MS, DISCARD_TIMEOUT_MS));
    }

    /** Requests the entry again after RETRY_MS, or after its network unit's freeze if longer. */
    private void retry(String platformId, String networkUnitId) {
        // Any failure or discard also counts as the placement's first result for MAX.
        notifyMaxStart();
        // The longer of the two delays wins: a 25000 ms freeze delays the retry to 25000 ms, while
        // a 3000 ms freeze leaves it at 10000 ms.
        DGAdHandler.INSTANCE.postInMain(() -> request(platformId), Math.max(RETRY_MS, DGAdAdapter.getSdkFrozenMs(networkUnitId)));
    }

    private void notifyMaxStart() {
        if (!mMaxStartNotified) {
            mMaxStartNotified = true;
            DGRouter.INSTANCE.postValue(getMaxStartRouterKey(), null);
        }
    }

    public void showAdapter(DGAdAdapter adapter) {
        // Marked before showing, so that onRequestWillSent returns Skip while isInUse reports this
        // adapter.
        DGAdAdapter.setIsInUse(adapter, true);
        // A bid-backed ad reports its win and releases the bid before it shows. A plain entry has
        // no mBids pair, so the lookup returns null.
        DGAdBidAdapter bid = mBids.remove(adapter);
        if (bid != null) {
            bid.notifyWin();
            bid.invalidate();
        }
        adapter.showAd();
    }

    /** The shown ad was closed or failed to show: its network unit is free to load again. */
    public void onAdapterShowEnded(DGAdAdapter adapter) {
        DGAdAdapter.setIsInUse(adapter, false);
        adapter.invalidate();
    }

    public void onAdapterCached(DGAdAdapter adapter) {
        if (mDestroyed) return;
        // Reports the cached ad, then releases MAX if this is the first result.
        mListener.onPlacementLoaded(this, adapter.getAdInfo());
        notifyMaxStart();
    }

    /** An ad left the cache (it is being shown): its entry loads the next one. */
    public void onAdapterRemoved(DGAdAdapter adapter) {
        request(adapter.getPlatformId());
    }

    public void pause() {
        DGAdRequestMgr.getInstance().pause();
        DGAdBidRequestMgr.getInstance().pause();
    }

    public void resume() {
        DGAdRequestMgr.getInstance().resume();
        DGAdBidRequestMgr.getInstance().resume();
    }

    public void destroy() {
        mDestroyed = true;
        // Cancels this placement's pending requests and bids. mDestroyed then stops request,
        // onRequestWillSent, onAdapterCached and onBidRequestLoaded.
        DGAdRequestMgr.getInstance().cancelAllRequestByLisener(this);
        DGAdBidRequestMgr.getInstance().cancelAllRequestByLisener(this);
        // Empties every cached ad of this ad type, whichever placement loaded it, and announces
        // each removal on the invalidate router.
        for (DGAdAdapter adapter : DGAdCacheDataBase.getInstance().get(mAdType)) {
            DGAdCacheDataBase.getInstance().remove(adapter);
            // the ad cache drops it too
            DGRouter.INSTANCE.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, adapter.getAdInfo());
            adapter.invalidate();
        }
        // MAX is released even if nothing ever loaded.
        notifyMaxStart();
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        DGAdAdapter adapter = request.getAdapter();
        if (mDestroyed) return DGAdRequest.Code.Discard;
        // A disabled cache, an adapter in use or a network unit still frozen returns Skip. Only a
        // destroyed placement returns Discard.
        if (!mCacheEnabled || DGAdAdapter.isInUse(adapter) || DGAdAdapter.getSdkFrozenMs(adapter.getNetworkUnitId()) > 0) {
            return DGAdRequest.Code.Skip;
        }
        // Reported only when the request actually goes out.
        mListener.onAdStartLoad(mAdType, "InHouse");
        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        DGAdAdapter adapter = request.getAdapter();
        // The adapter's load bookkeeping runs before the refresh report and the cache insert.
        DGAdAdapter.onAdapterDidLoad(adapter);
        mListener.onPlacementRefreshed(this, adapter.getPlatformId());
        DGAdCacheDataBase.getInstance().insert(adapter);
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode) {
        DGAdAdapter adapter = request.getAdapter();
        DGAdAdapter.onAdapterDidFailWithError(adapter, errorCode);
        mListener.onPlacementDidFailToRefresh(this, adapter.getPlatformId());
        mListener.onPlacementLoadFailed(this, adapter.getAdInfo());
        // A bid whose ad failed reports a loss and is released before the entry retries.
        DGAdBidAdapter bid = mBids.remove(adapter);
        if (bid != null) {
            bid.notifyLoss();
            bid.invalidate();
        }
        request.invalidate();
        retry(adapter.getPlatformId(), adapter.getNetworkUnitId());
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        // Only logged here; rescheduling happens in the failure and discard callbacks.
        DGAdLog.INSTANCE.d(TAG, mAdType + " request timeout: " + request.getRequestId());
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        // Releases any bid tied to the discarded adapter, then schedules the entry again.
        DGAdBidAdapter bid = mBids.remove(request.getAdapter());
        if (bid != null) bid.invalidate();
        retry(request.getRequestId(), request.getAdapter().getNetworkUnitId());
    }

    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        DGAdBidAdapter bid = request.getAdapter();
        DGAdLog.INSTANCE.d(TAG, mAdType + " bid " + bid.getPlatformId() + ": " + bid.getBid().getPrice());
        // A bid that arrives after destroy is released without loading an ad.
        if (mDestroyed) {
            bid.invalidate();
            return;
        }
        // The won bid becomes a normal load: a new adapter carries its price, and the bid stays in
        // mBids until show, failure or discard.
        DGAdAdapter adapter = createAdapter(bid.getPlatformId(), bid.getInfo());
        adapter.setBid(bid.getBid());
        mBids.put(adapter, bid);
        queue(adapter);
    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String error) {
        // A failed bid is released, and the entry is bid again after the retry delay.
        request.getAdapter().invalidate();
        retry(request.getRequestId(), request.getAdapter().getNetworkUnitId());
    }

    @Override
    public void onBidRequestTimeout(DGAdBidRequest request) {
        DGAdLog.INSTANCE.d(TAG, mAdType + " bid timeout: " + request.getRequestId());
    }

    @Override
    public void onBidRequestDiscard(DGAdBidRequest request) {
        // A discarded bid only reschedules the entry.
        retry(request.getRequestId(), request.getAdapter().getNetworkUnitId());
    }
}
