// Stand-in for the Columbus mobile-ads SDK (ad service, not rebuilt).
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import android.content.Context;
import android.util.Log;

public class AdGlobalSdk {
    private static Boolean gdprConsent;
    private static String market;
    private static int initializeCount;

    public static void setGDPRConsent(Boolean consent) {
        gdprConsent = consent;
    }

    public static synchronized void initialize(Context context, String appMarket, String appKey) {
        market = appMarket;
        initializeCount++;
        Log.i("AdGlobalSdk", "initialize market=" + appMarket + " consent=" + gdprConsent);
    }

    public static String getMarket() {
        return market;
    }

    public static int getInitializeCount() {
        return initializeCount;
    }

    public static String getColumbusVersion() {
        return "13.0.1.2";
    }
}
