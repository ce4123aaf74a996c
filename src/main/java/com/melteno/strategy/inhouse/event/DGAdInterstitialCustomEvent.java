/*
 * Defines the interstitial contract: load, check readiness, then show. The base class stores the
 * listener that load and show report to.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdInterstitialCustomEvent extends DGAdCustomEvent {
    public interface Listener {
        void onInterstitialLoadSuccess(String adUnitId, DGAdPlatform platform);
        void onInterstitialLoadFailure(DGAdErrorCode errorCode);
        void onInterstitialShown();
        void onInterstitialShowFailure(DGAdErrorCode errorCode);
        void onRevenuePaid(double revenue, String currencyCode);
        void onInterstitialClicked();
        void onInterstitialClosed();
    }

    /**
     * Set by loadInterstitial in subclasses and cleared by onInvalidate; a null value means events
     * are dropped.
     */
    private DGAdInterstitialCustomEvent.Listener mAdListener = null;

    public DGAdInterstitialCustomEvent.Listener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(Listener adListener) {
        mAdListener = adListener;
    }

    public abstract void loadInterstitial(Context context, DGAdInterstitialCustomEvent.Listener aListener, Map<String, Object> localExtras);
    /**
     * Should be true only while a loaded ad has not yet been shown.
     */
    public abstract boolean isReady();
    public abstract void show();
}
