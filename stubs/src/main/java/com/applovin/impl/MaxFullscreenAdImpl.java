// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
// Shared by the full-screen and banner ads: a load answers on the main looper with an ad built from the request
// (or "no fill" for a unit in AppLovinSdk.NO_FILL_AD_UNIT_IDS); a show runs displayed, revenue, (reward), hidden.
package com.applovin.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public abstract class MaxFullscreenAdImpl {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected final String adUnitId;
    protected final MaxAdFormat format;
    protected MaxAdListener listener;
    protected MaxAdRevenueListener revenueListener;
    protected final Map<String, Object> localExtraParameters = new HashMap<>();
    protected MaxAd loadedAd;
    private boolean loading;

    protected MaxFullscreenAdImpl(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        if (loading) return;
        loading = true;
        Log.i("MaxAd", "loadAd " + format.getLabel() + " " + adUnitId);
        MAIN.post(() -> {
            loading = false;
            if (AppLovinSdk.NO_FILL_AD_UNIT_IDS.contains(adUnitId)) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxErrorImpl(204, "No Fill"));
                return;
            }
            String network = localExtraParameters.containsKey("amazon_ad_response") ? "APS" : "AppLovin";
            MaxAd ad = new q2(adUnitId, format, network);
            loadedAd = ad;
            onLoaded(ad);
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    protected void onLoaded(MaxAd ad) {
    }

    public void showAd(Activity activity) {
        MaxAd ad = loadedAd;
        if (ad == null) {
            Log.w("MaxAd", "showAd before the ad is ready: " + adUnitId);
            return;
        }
        loadedAd = null;
        MAIN.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            onShown(ad);
            // Hidden follows displayed at once here, with no screen shown, while the MAX SDK
            // reports hidden only when the user closes the ad.
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    protected void onShown(MaxAd ad) {
    }
}
