/*
 * Wraps one bidding platform's custom event for a given ad type and reports its outcome to a
 * single Listener. The constructor resolves the platform and reads the network unit id from the
 * info map. loadBid creates the custom event on first use through the factory and starts the bid.
 * The event calls back through DGAdBidCustomEvent.Listener, and those callbacks are reposted to
 * the main thread before they reach this adapter's own Listener. Win and loss are sent to the
 * event at most once, and invalidate drops the event so it is rebuilt on next use.
 */
package com.melteno.strategy.inhouse.bidding;

import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.event.DGAdBidCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdBidFactory;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

public class DGAdBidAdapter implements DGAdBidCustomEvent.Listener {
    protected String mPlatformId;
    protected DGAdType mAdType;
    protected DGAdPlatform mPlatform;
    protected Map<String, Object> mInfo;
    protected DGAdBidCustomEvent mCustomEvent = null;
    /**
     * Set by the first notifyWin or notifyLoss call; after that both only log. invalidate does not
     * reset it.
     */
    private boolean mNotified = false;
    /**
     * Stays null when the platform's placement key is empty or missing from info.
     */
    protected String mNetworkUnitId;
    protected DGAdBid mBid;


    /**
     * When null, bid results and failures are dropped.
     */
    private Listener mListener = null;

    public DGAdBidAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        DGAdAssert.checkNotNull(info);
        mInfo = info;
        mAdType = adType;
        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        // The key name depends on the platform. If info has no entry under that key, only an error
        // is logged and construction still succeeds.
        String sdkPlacementIdKey = DGAdConfig.getSdkPlacmentKey(mPlatform);
        if (TextUtils.isEmpty(sdkPlacementIdKey) || !info.containsKey(sdkPlacementIdKey)) {
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "mSdkPlacementId init failed!platformId=" + platformId + ",info=%s" + info);
        } else {
            // The cast assumes the stored value is a String; any other type throws
            // ClassCastException.
            mNetworkUnitId = (String) info.get(sdkPlacementIdKey);
        }
    }

    public DGAdBid getBid() {
        return mBid;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public String getNetworkUnitId() {
        return mNetworkUnitId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public DGAdBidAdapter.Listener getListener() {
        return mListener;
    }

    public void setListener(DGAdBidAdapter.Listener listener) {
        mListener = listener;
    }

    public DGAdBidCustomEvent getCustomEvent() {
        // The event is cached until invalidate clears it.
        if (mCustomEvent != null)
            return mCustomEvent;
        return mCustomEvent = DGAdBidFactory.buildCustomEvent(mPlatform);
    }

    public void notifyWin() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyWin();
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag " + mAdType + " bidding notifyWin: " + mPlatformId + " " + (mBid == null ? null : mBid.getPrice()));
        } else {
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag %s bidding notifyWin: already notified");
        }

    }

    public void notifyLoss() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyLoss();
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag " + mAdType + " bidding notifyLoss: " + mPlatformId + " " + (mBid == null ? null : mBid.getPrice()));
        } else {
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag %s bidding notifyWin: already notified");
        }
    }

    public void loadBid() {
        // Callers must be on the UI thread.
        DGAdAssert.checkUiThread();
        try {
            getCustomEvent().loadBid(DGAdUtils.getContext(), getAdType(), this, getInfo());
        } catch (Exception e) {
            // A synchronous failure to start the bid goes to the listener right away as
            // INTERNAL_ERROR, not posted, and the exception then goes to the handler.
            if (mListener != null) {
                mListener.handleBidResponseFailure(this, DGAdErrorCode.INTERNAL_ERROR.toString());
            }
            DGAdHandler.INSTANCE.onException(e);
        }
    }

    public void invalidate() {
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdLog.INSTANCE.e("DGAdBidAdapter", "Invalidating a custom event threw an exception:" + e);
            }
        }

        // Cleared even if onInvalidate threw, so the next getCustomEvent call builds a fresh
        // event.
        mCustomEvent = null;
    }

    @Override
    public void handleBidResponse(DGAdBid bid) {
        // Inside the anonymous Runnable, this would refer to the Runnable, so the adapter is
        // captured first.
        final DGAdBidAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // Stored before the listener runs, so getBid inside the callback returns this bid.
                mBid = bid;
                if (mListener != null) {
                    mListener.handleBidResponse(self, bid);
                }
            }
        });
    }

    @Override
    public void handleBidResponseFailure(final String error) {
        final DGAdBidAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.handleBidResponseFailure(self, error);
                }
            }
        });
    }

    /**
     * Leaves every field unset and skips the null check on info, for subclasses.
     */
    protected DGAdBidAdapter() {
    }

    /**
     * Receives the adapter itself with each result, so one listener can serve several adapters.
     */
    public static interface Listener {
        public void handleBidResponse(DGAdBidAdapter adapter, DGAdBid win);

        public void handleBidResponseFailure(DGAdBidAdapter adapter, String errorCode);
    }
}
