/*
 * Loads and shows an Audience Network rewarded video for one in-house entry, using
 * FacebookInterstitial's prepare and error mapping. It follows the same sequence: check the entry
 * and pick the context, load with the won bid's payload, forward callbacks while a listener is
 * set, and destroy on onInvalidate. A completed video always grants the same reward, one unit
 * named "reward".
 */
package com.melteno.strategy.inhouse.adapter.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;
import com.melteno.strategy.inhouse.facebook.DGFacebook;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.Map;

/**
 * Audience Network rewarded-video custom event: loads the entry's placement from its won bid's payload;
 * its revenue is the bid price, and a completed video earns the reward.
 */
public class FacebookRewardedVideo extends DGAdRewardedVideoCustomEvent {
    /**
     * Null before a load and after onInvalidate; isReady and show both test it.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * The won bid: its payload goes into the load and its price into the revenue report. It may be
     * null.
     */
    private DGAdBid mBid;
    /**
     * Set by show and never reset; it turns later SDK errors into playback errors instead of load
     * failures.
     */
    private boolean mShowing;

    @Override
    public void loadRewardedVideo(Context context, Listener aListener, Map<String, Object> localExtras) {
        // Set before prepare so the posted invalid-entry callback and the SDK callbacks find the
        // listener.
        setAdListener(aListener);
        // Invalid ids give null here, and a load failure with INTERNAL_ERROR is posted to the main
        // thread.
        Context adContext = FacebookInterstitial.prepare(context, DGAdType.RewardedVideo, localExtras, () -> aListener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR));
        if (adContext == null) return;
        String placementId = (String) localExtras.get(DGFacebook.PLACEMENT_ID_KEY);
        mBid = (DGAdBid) localExtras.get(DGAdConfig.BID_KEY);
        mRewardedVideoAd = new RewardedVideoAd(adContext, placementId);
        // Without a bid, the load carries no payload and no revenue is reported on impression.
        mRewardedVideoAd.loadAd(mRewardedVideoAd.buildLoadAdConfig()
                .withBid(mBid == null ? null : mBid.getPayload())
                .withAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (getAdListener() != null) getAdListener().onRewardedVideoLoadSuccess(placementId, DGAdPlatform.Facebook);
                    }

                    @Override
                    public void onError(Ad ad, AdError error) {
                        if (getAdListener() == null) return;
                        // mShowing decides whether an error counts as a playback error or a load
                        // failure.
                        if (mShowing) getAdListener().onRewardedVideoPlaybackError(FacebookInterstitial.toErrorCode(error));
                        else getAdListener().onRewardedVideoLoadFailure(FacebookInterstitial.toErrorCode(error));
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        if (getAdListener() == null) return;
                        // The impression also counts as the start of playback; the started event
                        // is sent before the revenue.
                        getAdListener().onRewardedVideoStarted();
                        // Price times 0.001, so a price of 1200 reports 1.2 in the bid's currency.
                        if (mBid != null) getAdListener().onRevenuePaid(mBid.getPrice() * 0.001d, mBid.getCurrency());
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        if (getAdListener() != null) getAdListener().onRewardedVideoClicked();
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        if (getAdListener() == null) return;
                        // Completion is reported before the reward, and every completion grants
                        // one reward of amount 1.
                        getAdListener().onRewardedVideoCompleted();
                        getAdListener().onUserRewarded(new DGAdReward("reward", 1));
                    }

                    @Override
                    public void onRewardedVideoClosed() {
                        if (getAdListener() != null) getAdListener().onRewardedVideoClosed();
                    }
                })
                .build());
    }

    @Override
    public boolean isReady() {
        // True only while a video is loaded and not invalidated by the SDK; always false after
        // onInvalidate.
        return mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded() && !mRewardedVideoAd.isAdInvalidated();
    }

    @Override
    public void show() {
        mShowing = true;
        // The ad's show() runs only when isReady holds. A not-ready ad and a false return from
        // show() both report a playback error with INTERNAL_ERROR.
        if ((!isReady() || !mRewardedVideoAd.show()) && getAdListener() != null) {
            getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onInvalidate() {
        // Destroys the SDK ad and then clears the listener, so late callbacks, which all check
        // getAdListener for null, reach nobody.
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy();
        mRewardedVideoAd = null;
        mBid = null;
        setAdListener(null);
    }
}
