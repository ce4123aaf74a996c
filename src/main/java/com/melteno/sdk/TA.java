/*
 * Each forwarding method passes its call to the single ThinkingDataImpl in sImpl and does nothing,
 * or returns a default, while that field is null. The ad event methods share adProperties to build
 * one JSON shape. Impressions and revenue go to their own impl methods, with the transaction id or
 * the eCPM passed alongside. Close, click and reward become plain track calls named ad_close,
 * ad_click and ad_reward. Forwarding listeners are registered with TAForwardingDispatcher
 * directly, whether or not sImpl is set.
 */
package com.melteno.sdk;

import android.util.Log;

import com.melteno.analytics.thinkingdata.ThinkingDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static TA (ThinkingData) facade called by the game and the SDK modules. Each call is handed to
 * the impl set at launch (TAHelper); before that, calls are dropped. The label is a TALabel's
 * string form.
 */
public class TA {
    private static final String TAG = "TA";
    /**
     * setImpl(null) turns every forwarding call back into a no-op.
     */
    private static ThinkingDataImpl sImpl;

    public static void setImpl(ThinkingDataImpl impl) {
        sImpl = impl;
    }

    public static void addForwardingListener(TAForwardingListener listener) {
        TAForwardingDispatcher.addForwardingListener(listener);
    }

    public static void enableTrackRevenue(boolean enable) {
        if (sImpl != null) sImpl.enableTrackRevenue(enable);
    }

    public static void track(String label, String eventName, JSONObject properties) {
        if (sImpl != null) sImpl.track(label, eventName, properties);
    }

    /**
     * Tracks on the default label. Null, empty and "{}" send an empty object; text that does not
     * parse drops the event.
     */
    public static void track(String eventName, String propertiesJson) {
        try {
            // The length check treats any text of two characters or fewer as empty without parsing
            // it. For example, null, "" and "[]" each give an empty object, while "{"a":1}" is
            // parsed.
            JSONObject properties = propertiesJson != null && propertiesJson.length() > 2
                    ? new JSONObject(propertiesJson) : new JSONObject();
            track(null, eventName, properties);
        } catch (JSONException e) {
            Log.e(TAG, "track " + eventName + ": " + e);
        }
    }

    /**
     * Gives false before setImpl as well as when the label is off.
     */
    public static boolean isOn(String label) {
        return sImpl != null && sImpl.isOn(label);
    }

    public static void userAdd(String label, JSONObject properties) {
        if (sImpl != null) sImpl.userAdd(label, properties);
    }

    public static void unsetSuperProperty(String... names) {
        if (sImpl != null) sImpl.unsetSuperProperty(names);
    }

    public static void setSuperProperties(JSONObject properties) {
        if (sImpl != null) sImpl.setSuperProperties(properties);
    }

    public static void clearSuperProperties() {
        if (sImpl != null) sImpl.clearSuperProperties();
    }

    public static void userSet(String label, JSONObject properties) {
        if (sImpl != null) sImpl.userSet(label, properties);
    }

    public static void userSetOnce(String label, JSONObject properties) {
        if (sImpl != null) sImpl.userSetOnce(label, properties);
    }

    public static void userAppend(String label, JSONObject properties) {
        if (sImpl != null) sImpl.userAppend(label, properties);
    }

    public static void userUnset(String label, String... names) {
        if (sImpl != null) sImpl.userUnset(label, names);
    }

    public static void userDelete(String label) {
        if (sImpl != null) sImpl.userDelete(label);
    }

    /** The account id on the default label; its login listeners hand it on (TAHelper: Adjust's ta_account_id). */
    public static void login(String accountId) {
        if (sImpl != null) sImpl.login(accountId);
    }

    public static void logout() {
        if (sImpl != null) sImpl.logout();
    }

    /**
     * Gives an empty string rather than null before setImpl.
     */
    public static String getDistinctId() {
        return sImpl != null ? sImpl.getDistinctId() : "";
    }

    public static void setAttribution(String label, String adid, String network, String campaign, String adgroup,
                                      String creative, String trackerName, String clickLabel) {
        if (sImpl != null) sImpl.setAttribution(label, adid, network, campaign, adgroup, creative, trackerName, clickLabel);
    }

    public static void trackAdImpression(String label, String transactionId, String unitId, String adType, String platform,
                                         String networkUnitId, String mediation, String token, String creativeId,
                                         String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // The transaction id is passed a second time on its own, beside the properties that
        // already contain it.
        if (sImpl != null) sImpl.trackAdImpression(label, adProperties(transactionId, unitId, adType, platform,
                networkUnitId, mediation, token, creativeId, reviewCreativeId, dspId, dspName, waterfallTestName), transactionId);
    }

    public static void trackAdDidClose(String label, String transactionId, String unitId, String adType, String platform,
                                       String networkUnitId, String mediation, String token, String creativeId,
                                       String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // Goes through the generic track, so the sImpl check happens there.
        track(label, "ad_close", adProperties(transactionId, unitId, adType, platform,
                networkUnitId, mediation, token, creativeId, reviewCreativeId, dspId, dspName, waterfallTestName));
    }

    public static void trackAdDidClick(String label, String transactionId, String unitId, String adType, String platform,
                                       String networkUnitId, String mediation, String token, String creativeId,
                                       String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        track(label, "ad_click", adProperties(transactionId, unitId, adType, platform,
                networkUnitId, mediation, token, creativeId, reviewCreativeId, dspId, dspName, waterfallTestName));
    }

    public static void trackAdDidReward(String label, String transactionId, String unitId, String adType, String platform,
                                        String networkUnitId, String mediation, String token, String creativeId,
                                        String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        track(label, "ad_reward", adProperties(transactionId, unitId, adType, platform,
                networkUnitId, mediation, token, creativeId, reviewCreativeId, dspId, dspName, waterfallTestName));
    }

    public static void trackAdRevenue(String label, String transactionId, String unitId, String adType, String platform,
                                      String networkUnitId, Double ecpm, String mediation, String token, String creativeId,
                                      String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // The eCPM travels beside the properties, not inside them, and a null ecpm is passed on
        // unchanged.
        if (sImpl != null) sImpl.trackAdRevenue(label, adProperties(transactionId, unitId, adType, platform,
                networkUnitId, mediation, token, creativeId, reviewCreativeId, dspId, dspName, waterfallTestName), ecpm);
    }

    public static void recordBannerRevenue(Double revenue, String mediation, String platform, String unitId, String networkUnitId) {
        // Banner revenue takes its own short set of arguments and builds no ad properties here.
        if (sImpl != null) sImpl.recordBannerRevenue(revenue, mediation, platform, unitId, networkUnitId);
    }

    /**
     * An ad event's properties; null values are left out.
     */
    private static JSONObject adProperties(String transactionId, String unitId, String adType, String platform,
                                           String networkUnitId, String mediation, String token, String creativeId,
                                           String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // A new object is built for each call, so no two events share properties.
        JSONObject p = new JSONObject();
        try {
            // org.json's put with a null value removes the key instead of storing JSON null; that
            // is how null arguments are left out.
            p.put("transaction_id", transactionId);
            p.put("ad_unit_id", unitId);
            p.put("ad_type", adType);
            p.put("ad_platform", platform);
            p.put("ad_network_unit_id", networkUnitId);
            p.put("ad_mediation", mediation);
            p.put("ad_token", token);
            p.put("ad_creative_id", creativeId);
            p.put("ad_review_creative_id", reviewCreativeId);
            p.put("ad_dsp_id", dspId);
            p.put("ad_dsp_name", dspName);
            p.put("ad_waterfall_test_name", waterfallTestName);
        } catch (JSONException e) {
            // On an exception the object is still returned, holding the keys added before it.
            Log.e(TAG, "adProperties: " + e);
        }
        return p;
    }
}
