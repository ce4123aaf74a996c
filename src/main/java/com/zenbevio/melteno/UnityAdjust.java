package com.zenbevio.melteno;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.melteno.common.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The Adjust facade the app, the game and the SDK helpers call. Event tokens by name come from the
 * manifest meta-data "Adjust_Event_&lt;name&gt;" (beside Adjust_App_Token).
 */
public class UnityAdjust {

    private static final String TAG = "UnityAdjust";
    private static final String kEventTokenPrefix = "Adjust_Event_";
    private static final UnityAdjust sInstance = new UnityAdjust();

    private Object mImpl;

    public static UnityAdjust getInstance() {
        return sInstance;
    }

    /**
     * The Adjust instance once onCreate has run; null while Adjust is not started.
     */
    public Object getImpl() {
        return mImpl;
    }

    public static void onCreate(Context context, AdjustConfig config) {
        Adjust.onCreate(config);
        sInstance.mImpl = Adjust.getDefaultInstance();
    }

    public static void addSessionCallbackParameter(String key, String value) {
        Adjust.addSessionCallbackParameter(key, value);
    }

    public static void removeSessionCallbackParameter(String key) {
        Adjust.removeSessionCallbackParameter(key);
    }

    public static void setPushToken(Context context, String token) {
        Adjust.setPushToken(token, context);
    }

    public static String getEventTokenByName(String name) {
        return Util.getMetaData(kEventTokenPrefix + name);
    }

    public static void trackEventByName(String name) {
        String token = getEventTokenByName(name);
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "no Adjust event token for " + name);
            return;
        }
        adjustTrackEvent(token);
    }

    public static void adjustTrackEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }

    /**
     * @param orderId deduplicates the revenue on Adjust's side; may be null
     */
    public static void adjustTrackEventRevenue(String token, double revenue, String currency, String orderId) {
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(revenue, currency);
        if (!TextUtils.isEmpty(orderId)) {
            event.setOrderId(orderId);
        }
        Adjust.trackEvent(event);
    }

    /**
     * Each parameter's value is sent as its string form.
     */
    public static void trackWithPartnerParameters(String token, JSONObject params) {
        AdjustEvent event = new AdjustEvent(token);
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.addPartnerParameter(key, params.opt(key).toString());
            }
        }
        Adjust.trackEvent(event);
    }

    /**
     * An ad's revenue as the "ad_revenue" event, with the ad type as a partner parameter. The
     * caller (GrowthIAA) hands the impression's eCPM; the revenue is eCPM / 1000.
     */
    public static void onEventAdRevenue(double ecpm, String currency, String adType) {
        String token = getEventTokenByName("ad_revenue");
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "no Adjust event token for ad_revenue");
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(ecpm / 1000, currency);
        event.addPartnerParameter("ad_type", adType);
        Adjust.trackEvent(event);
    }

    /**
     * An ad impression's revenue through Adjust's ad revenue API, as MAX's or as the publisher's own;
     * from the impression's eCPM (revenue = eCPM / 1000).
     */
    public static void trackAdRevenue(boolean isMax, String unitId, String networkUnitId, String networkName, double ecpm, String currency) {
        AdjustAdRevenue adRevenue = new AdjustAdRevenue(isMax ? AdjustConfig.AD_REVENUE_APPLOVIN_MAX : AdjustConfig.AD_REVENUE_SOURCE_PUBLISHER);
        adRevenue.setRevenue(ecpm / 1000, currency);
        adRevenue.setAdRevenueNetwork(networkName);
        adRevenue.setAdRevenueUnit(unitId);
        adRevenue.setAdRevenuePlacement(networkUnitId);
        Adjust.trackAdRevenue(adRevenue);
    }

    /**
     * A purchase's revenue as the "iap_revenue" event.
     */
    public static void onEventIapRevenue(double revenue, String currency, String orderId) {
        String token = getEventTokenByName("iap_revenue");
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "no Adjust event token for iap_revenue");
            return;
        }
        adjustTrackEventRevenue(token, revenue, currency, orderId);
    }

    public static JSONObject attrToJson(AdjustAttribution attribution) {
        JSONObject json = new JSONObject();
        try {
            json.put("trackerToken", attribution.trackerToken);
            json.put("trackerName", attribution.trackerName);
            json.put("network", attribution.network);
            json.put("campaign", attribution.campaign);
            json.put("adgroup", attribution.adgroup);
            json.put("creative", attribution.creative);
            json.put("clickLabel", attribution.clickLabel);
            json.put("adid", attribution.adid);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return json;
    }

    /**
     * Organic when Adjust names no network or the network "Organic".
     */
    public static boolean isOrganic(AdjustAttribution attribution) {
        return attribution == null || TextUtils.isEmpty(attribution.network) || "organic".equalsIgnoreCase(attribution.network);
    }

    /**
     * The current attribution's campaign; "" before Adjust has one.
     */
    public static String adjustGetAttrCampaign() {
        AdjustAttribution attribution = Adjust.getAttribution();
        return attribution != null && attribution.campaign != null ? attribution.campaign : "";
    }

    /**
     * The current attribution's network; "" before Adjust has one.
     */
    public static String adjustGetAttrNetwork() {
        AdjustAttribution attribution = Adjust.getAttribution();
        return attribution != null && attribution.network != null ? attribution.network : "";
    }
}
