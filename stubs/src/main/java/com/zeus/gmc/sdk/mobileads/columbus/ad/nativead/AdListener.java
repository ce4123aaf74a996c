// Stand-in for the Columbus mobile-ads SDK (ad service, not rebuilt).
package com.zeus.gmc.sdk.mobileads.columbus.ad.nativead;

public interface AdListener {
    void onAdLoaded(NativeAd ad);
    void onAdError(NativeAdError error);
    void onAdClicked(NativeAd ad);
    void onLoggingImpression(NativeAd ad);
}
