/*
 * Static holder for the app and user facts the TA side reads. Each value starts empty, zero or
 * null and stays so until its setter runs. The account id is the exception: it has no field and is
 * read from the default ThinkingData instance on every call.
 */
package com.melteno.analytics.thinkingdata;

import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;

/**
 * The user and app facts the TA instances and the server rate control read; TAHelper sets them at
 * launch. The account id is the default instance's logged-in TA account.
 */
public class Info {
    private static String countryCode = "";
    private static String bundleId = "";
    private static int appOpenTime;
    private static String uuid = "";
    private static String deviceId = "";
    private static String userTag = "";
    /**
     * Null until setBannerAdConfig runs. While it is null, ThinkingDataImpl neither gathers nor
     * flushes banner revenue.
     */
    private static BannerAdConfig bannerAdConfig;

    public static String getCountryCode() {
        return countryCode;
    }

    public static void setCountryCode(String code) {
        // A null code is stored as an empty string, so getCountryCode() never returns null. The
        // bundle id, uuid and device id setters keep null as given.
        countryCode = code == null ? "" : code;
    }

    public static String getBundleId() {
        return bundleId;
    }

    public static void setBundleId(String id) {
        bundleId = id;
    }

    public static int getAppOpenTime() {
        return appOpenTime;
    }

    public static void setAppOpenTime(int times) {
        appOpenTime = times;
    }

    public static String getUUId() {
        return uuid;
    }

    public static void setUUId(String id) {
        uuid = id;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static String getAccountId() {
        // Calling this creates the default instance if none exists yet.
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getAccountId();
    }

    public static String getUserTag() {
        return userTag;
    }

    public static BannerAdConfig getBannerAdConfig() {
        return bannerAdConfig;
    }

    public static void setBannerAdConfig(BannerAdConfig config) {
        bannerAdConfig = config;
    }
}
