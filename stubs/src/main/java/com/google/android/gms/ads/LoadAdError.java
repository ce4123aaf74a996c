// Stand-in for Google Mobile Ads (AdMob / Ad Manager), an ad service that is not rebuilt here: called members only.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
