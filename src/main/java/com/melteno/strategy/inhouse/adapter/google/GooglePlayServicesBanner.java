/*
 * Loads a standard-size AdMob banner for the ad unit in the extras and passes its load,
 * impression, click and paid events to the listener it was given. The listener is used directly by
 * each callback rather than stored on the base class, and the view is kept only so that
 * onInvalidate can destroy it.
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.strategy.inhouse.event.DGAdBannerCustomEvent;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.Map;

/**
 * AdMob banner custom event: loads an AdView of the entry's ad unit and hands it over when filled.
 */
public class GooglePlayServicesBanner extends DGAdBannerCustomEvent {
    /**
     * Held only so onInvalidate can destroy the view; the callbacks use the local adView instead.
     */
    private AdView mAdView;

    @Override
    public void loadBanner(Context context, Listener aListener, Map<String, Object> localExtras) {
        // The value under PLACEMENT_KEY must be a String, or this cast throws before any view is
        // made.
        String adUnitId = (String) localExtras.get(DGAdConfig.PLACEMENT_KEY);
        AdView adView = mAdView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        // AdMob reports value in micros, so 2500000 micros becomes 2.5 in the given currency.
        adView.setOnPaidEventListener(value -> aListener.onRevenuePaid(value.getValueMicros() / 1000000d, value.getCurrencyCode()));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The loaded AdView itself is the banner handed over for the caller to place in
                // its layout.
                aListener.onBannerLoadSuccess(adView, adUnitId, DGAdPlatform.Admob);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                aListener.onBannerLoadFailure(GooglePlayServicesInterstitial.toErrorCode(error));
            }

            @Override
            public void onAdImpression() {
                aListener.onBannerShown();
            }

            @Override
            public void onAdClicked() {
                aListener.onBannerClicked();
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onInvalidate() {
        // Destroying and then nulling makes a second call do nothing.
        if (mAdView != null) mAdView.destroy();
        mAdView = null;
    }
}
