/*
 * Loads an AdMob interstitial, holds it until show, and passes load, show, click, close and paid
 * events to the listener. loadInterstitial stores the listener on the base class, and a successful
 * load keeps the ad in mInterstitialAd. isReady reports whether an ad is held, and show uses it
 * up. The static toErrorCode also maps errors for the banner and rewarded-video events.
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.melteno.common.AppContext;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.Map;

/**
 * AdMob interstitial custom event: loads the ad unit named by the entry's platform placement id.
 */
public class GooglePlayServicesInterstitial extends DGAdInterstitialCustomEvent {
    private InterstitialAd mInterstitialAd;

    /**
     * Maps by numeric code alone: no fill and network error get their own codes, and every other
     * code, including any show error, becomes INTERNAL_ERROR.
     */
    static DGAdErrorCode toErrorCode(AdError error) {
        if (error.getCode() == AdRequest.ERROR_CODE_NO_FILL) return DGAdErrorCode.NO_FILL;
        if (error.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR) return DGAdErrorCode.NO_CONNECTION;
        return DGAdErrorCode.INTERNAL_ERROR;
    }

    @Override
    public void loadInterstitial(Context context, Listener aListener, Map<String, Object> localExtras) {
        setAdListener(aListener);
        String adUnitId = (String) localExtras.get(DGAdConfig.PLACEMENT_KEY);
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                mInterstitialAd = ad;
                // The null check drops load results that arrive after onInvalidate has cleared the
                // listener.
                if (getAdListener() != null) getAdListener().onInterstitialLoadSuccess(adUnitId, DGAdPlatform.Admob);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (getAdListener() != null) getAdListener().onInterstitialLoadFailure(toErrorCode(error));
            }
        });
    }

    @Override
    public boolean isReady() {
        return mInterstitialAd != null;
    }

    @Override
    public void show() {
        // Field and listener are read once into locals, so the callbacks below keep these values
        // even if onInvalidate clears the fields later.
        InterstitialAd ad = mInterstitialAd;
        Listener listener = getAdListener();
        if (ad == null || listener == null) {
            // With no ad loaded the listener hears a show failure; with no listener nothing is
            // reported.
            if (listener != null) listener.onInterstitialShowFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Cleared before showing, so isReady turns false at once and the same ad can't be shown
        // twice.
        mInterstitialAd = null;
        ad.setOnPaidEventListener(value -> listener.onRevenuePaid(value.getValueMicros() / 1000000d, value.getCurrencyCode()));
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                listener.onInterstitialShown();
            }

            @Override
            public void onAdClicked() {
                listener.onInterstitialClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                listener.onInterstitialClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                listener.onInterstitialShowFailure(toErrorCode(error));
            }
        });
        // The ad is shown on the activity that AppContext currently holds.
        ad.show(AppContext.getInstance().getActivity());
    }

    @Override
    public void onInvalidate() {
        // Drops the held ad and the listener, so later load callbacks are ignored and isReady
        // returns false.
        mInterstitialAd = null;
        setAdListener(null);
    }
}
