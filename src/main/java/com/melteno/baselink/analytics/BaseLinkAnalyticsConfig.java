package com.melteno.baselink.analytics;

import android.content.Context;

/**
 * BaseLinkAnalytics settings: the app id, the key that signs uploads, which server, debug logging
 * and the app version sent with each event.
 */
public class BaseLinkAnalyticsConfig {
    public final String staAppId;
    public String signKey;
    public boolean useTestServer;
    public boolean debugMode;
    public String appVersion;

    public BaseLinkAnalyticsConfig(String staAppId) {
        this.staAppId = staAppId;
    }

    public static String getAppVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }
}
