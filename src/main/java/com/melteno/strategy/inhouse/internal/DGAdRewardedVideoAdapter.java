/*
 * Wraps one rewarded-video network entry of a placement. loadAd builds the network's custom event
 * and starts the load; the load result goes to DGAdRequestMgr, while playback, reward, paid, click
 * and close events go to the placement's listener. Closing and playback errors both end the show
 * on the placement, and expiry clears the loaded flag.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdRewardedVideoFactory;
import com.melteno.strategy.inhouse.placement.DGAdPlacement;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

/**
 * A rewarded-video network entry of a placement: loads and shows through the network's custom
 * event and reports to the request manager and the placement.
 */
public class DGAdRewardedVideoAdapter extends DGAdAdapter implements DGAdRewardedVideoCustomEvent.Listener {
    private final DGAdPlacement mPlacement;
    private DGAdRewardedVideoCustomEvent mCustomEvent;

    public DGAdRewardedVideoAdapter(String platformId, Map<String, Object> info, DGAdPlacement placement) {
        super(platformId, info, DGAdType.RewardedVideo);
        mPlacement = placement;
    }

    @Override
    public void loadAd() {
        // A custom event is built afresh on every load; a null result means the network has no
        // event.
        mCustomEvent = DGAdRewardedVideoFactory.buildCustomEvent(mPlatform);
        if (mCustomEvent == null) {
            // no custom event for this network in this build
            DGAdHandler.INSTANCE.postInMain(() -> onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR), 0);
            return;
        }
        mCustomEvent.loadRewardedVideo(DGAdUtils.getContext(), this, getLoadExtras());
    }

    public boolean isReady() {
        // This turns false after expiry or once the event has used up its ad in show.
        return mLoaded && mCustomEvent != null && mCustomEvent.isReady();
    }

    @Override
    public void showAd() {
        // Any show that isn't ready is reported as a playback error, which also ends the show on
        // the placement.
        if (isReady()) mCustomEvent.show();
        else onRewardedVideoPlaybackError(DGAdErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void invalidate() {
        // The custom event drops its ad and listener before the base class invalidates.
        if (mCustomEvent != null) mCustomEvent.onInvalidate();
        mCustomEvent = null;
        super.invalidate();
    }

    private DGAdInfo info() {
        DGAdInfo info = getAdInfo();
        info.setToken(mPlacement.getToken());
        return info;
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId, DGAdPlatform platform) {
        // Load results after invalidation are ignored, so they neither set mLoaded nor reach the
        // manager.
        if (isInvalidated()) return;
        mLoaded = true;
        DGAdRequestMgr.getInstance().onAdRequestLoaded(this);
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) {
        if (!isInvalidated()) DGAdRequestMgr.getInstance().onAdRequestFailed(this, errorCode);
    }

    @Override
    public void onRewardedVideoStarted() {
        mPlacement.getListener().onPlacementDisplayed(mPlacement, info());
        // Playback start is reported twice: as a general display and as the rewarded-specific
        // start.
        mPlacement.getListener().onRewardedVideoStarted(mPlacement, info());
    }

    @Override
    public void onRewardedVideoCompleted() {
        mPlacement.getListener().onRewardedVideoPlayCompleted(mPlacement, info());
    }

    @Override
    public void onRevenuePaid(double revenue, String currencyCode) {
        DGAdInfo info = info();
        info.setRevenue(revenue);
        // For example, revenue 0.004 gives an eCPM of 4.0.
        info.setEcpm(revenue * 1000);
        info.setCurrency(currencyCode);
        mPlacement.getListener().onPlacementRevenuePaid(mPlacement, info);
    }

    @Override
    public void onUserRewarded(DGAdReward reward) {
        // The reward object from the network is passed on unchanged, along with fresh info.
        mPlacement.getListener().onUserRewarded(mPlacement, info(), reward);
    }

    @Override
    public void onRewardedVideoClicked() {
        mPlacement.getListener().onPlacementClicked(mPlacement, info());
    }

    @Override
    public void onRewardedVideoClosed() {
        mPlacement.getListener().onPlacementHidden(mPlacement, info());
        // The placement hears that the ad was hidden before the show is ended.
        mPlacement.onAdapterShowEnded(this);
    }

    @Override
    public void onRewardedVideoExpired() {
        // An expired ad is only marked not loaded; isReady then fails and a later showAd reports a
        // playback error.
        mLoaded = false;
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode) {
        mPlacement.getListener().onPlacementDisplayFailed(mPlacement, info());
        // A playback error ends the show just as closing does, so the placement always gets an
        // end.
        mPlacement.onAdapterShowEnded(this);
    }
}
