/*
 * Adapts a Columbus native banner to AppLovin MAX's ad-view contract. loadAdViewAd builds a
 * ColumbusNativeBannerView for the unit id taken from the MAX parameters, wires its callbacks to
 * the MAX listener and loads it with the bid response. Columbus errors are turned into MAX errors
 * on the way back. The view is kept in a field so that onDestroy can release it.
 */
package com.melteno.columbusadapter.columbus;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.melteno.googlead.common.utils.DGAdLog;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

/**
 * The Columbus custom network's banner for MAX (loaded by class name): a Columbus native ad shown
 * through ColumbusNativeBannerView.
 */
public class MaxColumbusBannerAdapter extends MaxColumbusBasicAdapter implements MaxAdViewAdapter {
    /**
     * Set by loadAdViewAd; null before the first load and again after onDestroy.
     */
    private ColumbusNativeBannerView bannerView;

    public MaxColumbusBannerAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat format, Activity activity,
                             MaxAdViewAdapterListener listener) {
        String unitId = getUnitId(parameters);
        DGAdLog.INSTANCE.i("ColumbusAdapter", "loadAdViewAd " + format.getLabel() + ", unitId = " + unitId);
        // The anonymous listener captures the MAX listener passed to this call, so each callback
        // reports to the caller of this load.
        bannerView = ColumbusNativeBannerView.create(activity, unitId, new ColumbusNativeBannerView.BannerListener() {
            @Override
            public void onAdLoaded(ColumbusNativeBannerView ad) {
                // MAX is handed the inner view from getBannerView, not the wrapper object.
                listener.onAdViewAdLoaded(ad.getBannerView());
            }

            @Override
            public void onAdError(ColumbusNativeBannerView ad, NativeAdError error) {
                // A null error gives UNSPECIFIED and NO_FILL gives MAX's NO_FILL; any other error
                // keeps its Columbus code and message.
                listener.onAdViewAdLoadFailed(error == null ? MaxAdapterError.UNSPECIFIED
                        : error == NativeAdError.NO_FILL ? MaxAdapterError.NO_FILL
                        : new MaxAdapterError(error.getErrorCode(), error.getErrorMessage()));
            }

            @Override
            public void onAdClicked(ColumbusNativeBannerView ad) {
                listener.onAdViewAdClicked();
            }

            @Override
            public void onLoggingImpression(ColumbusNativeBannerView ad) {
                listener.onAdViewAdDisplayed();
            }
        });
        bannerView.loadAd(parameters.getBidResponse());
    }

    @Override
    public String getAdapterVersion() {
        // Same version string that ColumbusHelper logs at init.
        return "13.0.1.2.2";
    }

    @Override
    public void onDestroy() {
        // The null check lets onDestroy run before any load, and clearing the field makes a second
        // call do nothing.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }
}
