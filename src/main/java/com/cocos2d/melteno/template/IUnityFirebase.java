/*
 * Declares the analytics, crash-reporting and ad-revenue calls that UnityFirebase forwards one to
 * one, with the same names and arguments. An implementation receives calls only after
 * UnityFirebase.setImpl has been given it.
 */
package com.cocos2d.melteno.template;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * What UnityFirebase hands each call on to (FirebaseImpl).
 */
public interface IUnityFirebase {
    void login(String adid);

    void logout();

    void logRevenueEvent(String functionName, double value, String currency);

    void track(String name, JSONObject properties);

    void logEvent(String name, Bundle body);

    void analyticsLogEvent(String key, String values);

    void setUserProperty(String key, String value);

    /**
     * Overload that takes several properties as one JSON object, alongside the single key and
     * value form above.
     */
    void setUserProperty(JSONObject properties);

    void setSuperProperty(JSONObject properties);

    /**
     * Text form of the JSONObject overload above; UnityFirebase passes the string through without
     * parsing it.
     */
    void setSuperProperty(String jsonStr);

    void recordException(String s);

    void recordException(Throwable e);

    void setCrashlyticsCustomKey(String key, String value);

    void setCrashlyticsCustomKeys(Map<String, String> map);

    void property(JSONObject properties);

    void setAttribution(String adid, String adNetwork, String adCampaign, String adGroup, String adCreative,
                        String trackerName, String clickLabel);

    void logAdImpressionEvent(double revenue, String currency, String platform, String format,
                              String placementId, String mediation, String extraEvent);

    void logAdRevenuesSplitEvent(double revenue, String currency);

    void logAdEcpmEvent(double revenue, String currency, String platform, String format, String adUnitId);

    void crashlyticsLog(String msg);
}
