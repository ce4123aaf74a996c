/*
 * Loads an AdMob rewarded ad, holds it until show, and passes its events to the listener,
 * including the reward once AdMob grants it. The flow matches the interstitial event: the listener
 * sits on the base class, the loaded ad sits in mRewardedAd, and show uses the ad up. Error codes
 * come from GooglePlayServicesInterstitial.toErrorCode.
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.melteno.common.AppContext;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.Map;

/**
 * AdMob rewarded-video custom event: loads the ad unit named by the entry's platform placement id.
 */
public class GooglePlayServicesRewardedVideo extends DGAdRewardedVideoCustomEvent {
    private RewardedAd mRewardedAd;

    @Override
    public void loadRewardedVideo(Context context, Listener aListener, Map<String, Object> localExtras) {
        setAdListener(aListener);
        String adUnitId = (String) localExtras.get(DGAdConfig.PLACEMENT_KEY);
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                mRewardedAd = ad;
                // Results that arrive after onInvalidate find a null listener and are dropped.
                if (getAdListener() != null) getAdListener().onRewardedVideoLoadSuccess(adUnitId, DGAdPlatform.Admob);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (getAdListener() != null) getAdListener().onRewardedVideoLoadFailure(GooglePlayServicesInterstitial.toErrorCode(error));
            }
        });
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void show() {
        RewardedAd ad = mRewardedAd;
        Listener listener = getAdListener();
        if (ad == null || listener == null) {
            // A show without a loaded ad is reported as a playback error, because this listener
            // has no separate show-failure callback.
            if (listener != null) listener.onRewardedVideoPlaybackError(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Cleared first, so a second show before a new load reports an error instead of replaying
        // this ad.
        mRewardedAd = null;
        // Micros to currency units, for example 1500 micros gives 0.0015.
        ad.setOnPaidEventListener(value -> listener.onRevenuePaid(value.getValueMicros() / 1000000d, value.getCurrencyCode()));
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // The full-screen show counts as the video's start.
                listener.onRewardedVideoStarted();
            }

            @Override
            public void onAdClicked() {
                listener.onRewardedVideoClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                listener.onRewardedVideoClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                listener.onRewardedVideoPlaybackError(GooglePlayServicesInterstitial.toErrorCode(error));
            }
        });
        // The reward callback reports completion first and then the reward, carrying AdMob's type
        // and amount unchanged.
        ad.show(AppContext.getInstance().getActivity(), reward -> {
            listener.onRewardedVideoCompleted();
            listener.onUserRewarded(new DGAdReward(reward.getType(), reward.getAmount()));
        });
    }

    @Override
    public void onInvalidate() {
        // The next isReady returns false, and pending load callbacks are dropped because the
        // listener is gone.
        mRewardedAd = null;
        setAdListener(null);
    }
}
