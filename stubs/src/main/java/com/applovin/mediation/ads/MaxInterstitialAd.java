// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.impl.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAdImpl {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /** The ad is dropped and calls back no more. */
    public void destroy() {
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }
}
