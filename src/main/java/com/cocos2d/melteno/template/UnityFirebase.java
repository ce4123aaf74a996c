/*
 * Static entry point that the game and Java code use for Firebase analytics, crash reporting and
 * ad revenue events. Each method checks that an implementation is set, then hands its arguments
 * unchanged to the IUnityFirebase method of the same name. Nothing is queued, so a call made while
 * no implementation is set returns with no effect and is lost.
 */
package com.cocos2d.melteno.template;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Static Firebase facade called by the game (Unity) and the Java side. Each call is handed on to
 * the impl set by the Application; before that, calls are dropped.
 */
public class UnityFirebase {
    private static IUnityFirebase impl;

    /**
     * Replaces any earlier implementation; passing null makes every call be dropped again.
     */
    public static void setImpl(IUnityFirebase firebase) {
        impl = firebase;
    }

    public static void login(String adid) {
        if (impl != null) impl.login(adid);
    }

    public static void logout() {
        if (impl != null) impl.logout();
    }

    /**
     * Revenue arrives as a double with its currency code, and no rounding or validation happens at
     * this layer.
     */
    public static void logRevenueEvent(String functionName, double value, String currency) {
        if (impl != null) impl.logRevenueEvent(functionName, value, currency);
    }

    public static void track(String name, JSONObject properties) {
        if (impl != null) impl.track(name, properties);
    }

    public static void logEvent(String name, Bundle body) {
        if (impl != null) impl.logEvent(name, body);
    }

    public static void analyticsLogEvent(String key, String values) {
        if (impl != null) impl.analyticsLogEvent(key, values);
    }

    public static void setUserProperty(String key, String value) {
        if (impl != null) impl.setUserProperty(key, value);
    }

    public static void setUserProperty(JSONObject properties) {
        if (impl != null) impl.setUserProperty(properties);
    }

    public static void setSuperProperty(JSONObject properties) {
        if (impl != null) impl.setSuperProperty(properties);
    }

    /**
     * Takes the properties as JSON text; any parsing is left to the implementation.
     */
    public static void setSuperProperty(String jsonStr) {
        if (impl != null) impl.setSuperProperty(jsonStr);
    }

    /**
     * Message-only overload, for failures that have no Throwable to record.
     */
    public static void recordException(String s) {
        if (impl != null) impl.recordException(s);
    }

    public static void recordException(Throwable e) {
        if (impl != null) impl.recordException(e);
    }

    public static void setCrashlyticsCustomKey(String key, String value) {
        if (impl != null) impl.setCrashlyticsCustomKey(key, value);
    }

    public static void setCrashlyticsCustomKeys(Map<String, String> map) {
        if (impl != null) impl.setCrashlyticsCustomKeys(map);
    }

    public static void property(JSONObject properties) {
        if (impl != null) impl.property(properties);
    }

    public static void setAttribution(String adid, String adNetwork, String adCampaign, String adGroup,
                                      String adCreative, String trackerName, String clickLabel) {
        // The seven attribution fields are all Strings passed by position, so swapping two of them
        // still compiles; keep the order in line with IUnityFirebase.setAttribution.
        if (impl != null) impl.setAttribution(adid, adNetwork, adCampaign, adGroup, adCreative, trackerName, clickLabel);
    }

    public static void logAdImpressionEvent(double revenue, String currency, String platform, String format,
                                            String placementId, String mediation, String extraEvent) {
        // Also seven positional arguments after revenue, six of them Strings, so the same ordering
        // caution applies.
        if (impl != null) impl.logAdImpressionEvent(revenue, currency, platform, format, placementId, mediation, extraEvent);
    }

    public static void logAdRevenuesSplitEvent(double revenue, String currency) {
        if (impl != null) impl.logAdRevenuesSplitEvent(revenue, currency);
    }

    public static void logAdEcpmEvent(double revenue, String currency, String platform, String format, String adUnitId) {
        if (impl != null) impl.logAdEcpmEvent(revenue, currency, platform, format, adUnitId);
    }

    public static void crashlyticsLog(String msg) {
        if (impl != null) impl.crashlyticsLog(msg);
    }
}
