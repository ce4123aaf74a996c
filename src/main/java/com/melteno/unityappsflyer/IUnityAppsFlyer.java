/*
 * Declares the AppsFlyer operations that UnityAppsFlyer forwards to; the app supplies one
 * implementation through UnityAppsFlyer.setImpl. Event values and extra parameters are passed as
 * strings.
 */
package com.melteno.unityappsflyer;

/**
 * The AppsFlyer calls the game and the SDK helpers make through UnityAppsFlyer.
 */
public interface IUnityAppsFlyer {
    void logEvent(String eventName, String eventValues);

    void logRevenueEvent(String eventName, double revenue, String currency, String eventValues);

    void logAdRevenue(double revenue, String monetizationNetwork, String mediationNetwork, String currency, String adUnit, String adPlacement, String adType, String adFormat, String extraParamsJson);

    /**
     * UnityAppsFlyer answers true for this when no implementation is set.
     */
    boolean isOrganic();

    String getConversionData();

    String getAttrNetwork();

    void disableRequestServer();

    String getAttributionId();

    String getAppsFlyerUID();

    void setAdditionalData(String value);

    void updateUninstallToken(String token);

    void setCustomerUserId(String customerUserId);

    void logAndOpenStore(String campaign, String appId);

    void logCrossPromoteImpression(String campaign, String appId);
}
