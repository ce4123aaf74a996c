// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): called members only.
// initialize keeps the application context; an ad loads only once the SDK is initialized.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized(Context context) {
        return appContext != null;
    }
}
