/*
 * Wraps one interstitial network entry of a placement. loadAd builds the network's custom event
 * and starts the load; the load result goes to the DGAdRequestMgr singleton, while show, click,
 * paid, close and failure events go to the placement's listener. Both closing and a show failure
 * end the show on the placement.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdInterstitialFactory;
import com.melteno.strategy.inhouse.placement.DGAdPlacement;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

/**
 * An interstitial network entry of a placement: loads and shows through the network's custom
 * event and reports to the request manager and the placement.
 */
public class DGAdInterstitialAdapter extends DGAdAdapter implements DGAdInterstitialCustomEvent.Listener {
    private final DGAdPlacement mPlacement;
    private DGAdInterstitialCustomEvent mCustomEvent;

    public DGAdInterstitialAdapter(String platformId, Map<String, Object> info, DGAdPlacement placement) {
        super(platformId, info, DGAdType.Interstitial);
        mPlacement = placement;
    }

    @Override
    public void loadAd() {
        // A new custom event is built on every load, replacing any earlier one.
        mCustomEvent = DGAdInterstitialFactory.buildCustomEvent(mPlatform);
        if (mCustomEvent == null) {
            // no custom event for this network in this build
            DGAdHandler.INSTANCE.postInMain(() -> onInterstitialLoadFailure(DGAdErrorCode.INTERNAL_ERROR), 0);
            return;
        }
        mCustomEvent.loadInterstitial(DGAdUtils.getContext(), this, getLoadExtras());
    }

    public boolean isReady() {
        // All three conditions are needed: a load reported success, an event exists, and it still
        // holds an unshown ad.
        return mLoaded && mCustomEvent != null && mCustomEvent.isReady();
    }

    @Override
    public void showAd() {
        // An ad that isn't ready still gets a display-failed callback and ends the show, so the
        // placement is never left waiting.
        if (isReady()) mCustomEvent.show();
        else onInterstitialShowFailure(DGAdErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void invalidate() {
        // The custom event is released before the base class invalidates, so it drops its network
        // ad and listener.
        if (mCustomEvent != null) mCustomEvent.onInvalidate();
        mCustomEvent = null;
        super.invalidate();
    }

    private DGAdInfo info() {
        DGAdInfo info = getAdInfo();
        // Each event sends a fresh info stamped with the placement's current token.
        info.setToken(mPlacement.getToken());
        return info;
    }

    @Override
    public void onInterstitialLoadSuccess(String adUnitId, DGAdPlatform platform) {
        // Success after invalidation is ignored, so a discarded request never marks the entry
        // loaded or reaches the manager.
        if (isInvalidated()) return;
        mLoaded = true;
        DGAdRequestMgr.getInstance().onAdRequestLoaded(this);
    }

    @Override
    public void onInterstitialLoadFailure(DGAdErrorCode errorCode) {
        if (!isInvalidated()) DGAdRequestMgr.getInstance().onAdRequestFailed(this, errorCode);
    }

    @Override
    public void onInterstitialShown() {
        mPlacement.getListener().onPlacementDisplayed(mPlacement, info());
    }

    @Override
    public void onRevenuePaid(double revenue, String currencyCode) {
        DGAdInfo info = info();
        info.setRevenue(revenue);
        // The eCPM is the price per thousand impressions, for example revenue 0.0025 gives eCPM
        // 2.5.
        info.setEcpm(revenue * 1000);
        info.setCurrency(currencyCode);
        mPlacement.getListener().onPlacementRevenuePaid(mPlacement, info);
    }

    @Override
    public void onInterstitialClicked() {
        mPlacement.getListener().onPlacementClicked(mPlacement, info());
    }

    @Override
    public void onInterstitialClosed() {
        mPlacement.getListener().onPlacementHidden(mPlacement, info());
        // The listener hears that the ad was hidden before the placement is told the show has
        // ended.
        mPlacement.onAdapterShowEnded(this);
    }

    @Override
    public void onInterstitialShowFailure(DGAdErrorCode errorCode) {
        mPlacement.getListener().onPlacementDisplayFailed(mPlacement, info());
        mPlacement.onAdapterShowEnded(this);
    }
}
