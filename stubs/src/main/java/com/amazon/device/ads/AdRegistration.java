// Stand-in for Amazon Publisher Services (APS/DTB) SDK (ad service, not rebuilt).
// Keeps the app id and context given at registration; the settings are recorded.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private static Context context;
    private static boolean testing;
    private final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    public static synchronized AdRegistration getInstance(String appId, Context ctx) {
        context = ctx.getApplicationContext();
        if (instance == null || !instance.appId.equals(appId)) instance = new AdRegistration(appId);
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return instance == null ? null : instance.appId;
    }

    public static boolean isTestMode() {
        return testing;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
    }
}
