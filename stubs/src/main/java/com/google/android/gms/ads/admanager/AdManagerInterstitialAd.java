// Stand-in for Google Mobile Ads (AdMob / Ad Manager), an ad service that is not rebuilt here: called members only.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdManagerInterstitialAd extends InterstitialAd {
    protected AdManagerInterstitialAd(String adUnitId) {
        super(adUnitId);
    }
}
