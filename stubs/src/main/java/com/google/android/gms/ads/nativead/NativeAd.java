// Stand-in for Google Mobile Ads (AdMob / Ad Manager), an ad service that is not rebuilt here: called members only.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
