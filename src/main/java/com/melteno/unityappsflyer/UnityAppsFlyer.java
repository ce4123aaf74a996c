/*
 * Static forwarders over one process-wide IUnityAppsFlyer held in a static field. Each call reads
 * the field at the moment it is made, so calls made before setImpl are dropped, not queued. With
 * no implementation, the void calls do nothing, isOrganic answers true, getConversionData answers
 * "{}" and the other getters answer "".
 */
package com.melteno.unityappsflyer;

/**
 * The AppsFlyer facade the game and the SDK helpers call. It hands each call on to the
 * implementation the app sets; without one, calls do nothing and queries answer "" (organic).
 */
public class UnityAppsFlyer {

    /**
     * Null until setImpl is called; replacing it redirects all later calls.
     */
    private static IUnityAppsFlyer sImpl;

    /**
     * Passing null returns the facade to doing nothing.
     */
    public static void setImpl(IUnityAppsFlyer impl) {
        sImpl = impl;
    }

    public static IUnityAppsFlyer getImpl() {
        // May be null when no implementation has been set.
        return sImpl;
    }

    public static void logEvent(String eventName, String eventValues) {
        if (sImpl != null) sImpl.logEvent(eventName, eventValues);
    }

    public static void logRevenueEvent(String eventName, double revenue, String currency, String eventValues) {
        if (sImpl != null) sImpl.logRevenueEvent(eventName, revenue, currency, eventValues);
    }

    public static void logAdRevenue(double revenue, String monetizationNetwork, String mediationNetwork, String currency, String adUnit, String adPlacement, String adType, String adFormat, String extraParamsJson) {
        if (sImpl != null) sImpl.logAdRevenue(revenue, monetizationNetwork, mediationNetwork, currency, adUnit, adPlacement, adType, adFormat, extraParamsJson);
    }

    public static boolean isOrganic() {
        return sImpl == null || sImpl.isOrganic();
    }

    public static String getConversionData() {
        // The fallback is an empty JSON object, not "" as the string getters return.
        return sImpl != null ? sImpl.getConversionData() : "{}";
    }

    public static String getAttrNetwork() {
        return sImpl != null ? sImpl.getAttrNetwork() : "";
    }

    public static void disableRequestServer() {
        if (sImpl != null) sImpl.disableRequestServer();
    }

    public static String getAttributionId() {
        return sImpl != null ? sImpl.getAttributionId() : "";
    }

    public static String getAppsFlyerUID() {
        return sImpl != null ? sImpl.getAppsFlyerUID() : "";
    }

    public static void setAdditionalData(String value) {
        if (sImpl != null) sImpl.setAdditionalData(value);
    }

    public static void updateUninstallToken(String token) {
        if (sImpl != null) sImpl.updateUninstallToken(token);
    }

    public static void setCustomerUserId(String customerUserId) {
        if (sImpl != null) sImpl.setCustomerUserId(customerUserId);
    }

    public static void logAndOpenStore(String campaign, String appId) {
        if (sImpl != null) sImpl.logAndOpenStore(campaign, appId);
    }

    public static void logCrossPromoteImpression(String campaign, String appId) {
        if (sImpl != null) sImpl.logCrossPromoteImpression(campaign, appId);
    }
}
