/*
 * Adapts string-based calls, with JSON passed as text, to the shared DGAppsFlyer instance. The
 * event methods parse that text into JSONObject. On a parse failure they throw a RuntimeException
 * only when DGAppsFlyer reports debug mode; otherwise the event is dropped without a trace.
 * Getters turn null results into "" or "{}", so callers never receive null. logAdRevenue converts
 * null strings to "" and moves the ad format into the extra params before delegating.
 */
package com.melteno.appsflyer;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.util.StringUtil;
import com.melteno.unityappsflyer.IUnityAppsFlyer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityAppsFlyerImpl implements IUnityAppsFlyer {

    @Override
    public void logEvent(String eventName, String eventValues) {
        // A null or empty eventValues still logs the event, with an empty JSONObject.
        if (eventValues != null && !eventValues.isEmpty()) {
            try {
                JSONObject eventValuesObj = new JSONObject(eventValues);
                DGAppsFlyer.shared().logEvent(eventName, eventValuesObj);
            } catch (JSONException e) {
                // Outside debug mode, malformed JSON means nothing is logged for this event.
                if (DGAppsFlyer.shared().isDebug()) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            DGAppsFlyer.shared().logEvent(eventName, new JSONObject());
        }
    }

    @Override
    public void logRevenueEvent(String eventName, double revenue, String currency, String eventValues) {
        if (eventValues != null && !eventValues.isEmpty()) {
            try {
                JSONObject eventValuesObj = new JSONObject(eventValues);
                DGAppsFlyer.shared().logRevenueEvent(eventName, revenue, currency, eventValuesObj);
            } catch (JSONException e) {
                if (DGAppsFlyer.shared().isDebug()) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            DGAppsFlyer.shared().logRevenueEvent(eventName, revenue, currency, new JSONObject());
        }
    }

    @Override
    public void logAdRevenue(double revenue, String monetizationNetwork, String mediationNetwork, String currency, String adUnit, String adPlacement, String adType, String adFormat, String extraParamsJson) {
        // Stays null, meaning no extras, unless the JSON parses or an ad format is added below.
        JSONObject extraParams = null;
        // 判断是否需要解析 JSON：如果提供了非空字符串（长度>2，因为"{}"至少2个字符）
        if (extraParamsJson != null && extraParamsJson.length() > 2) {
            try {
                extraParams = new JSONObject(extraParamsJson);
            } catch (JSONException e) {
                // 解析失败，记录日志但继续执行（extraParams 为 null，表示无额外参数）
                DGLog.e("UnityAppsFlyerImpl", "Failed to parse extraParamsJson: " + e.getMessage());
            }
        }

        // 转换 null 为空字符串
        String nonNullMonetizationNetwork = monetizationNetwork != null ? monetizationNetwork : "";
        String nonNullMediationNetwork = mediationNetwork != null ? mediationNetwork : "";
        String nonNullCurrency = currency != null ? currency : "";
        String nonNullAdUnit = adUnit != null ? adUnit : "";
        String nonNullAdPlacement = adPlacement != null ? adPlacement : "";
        String nonNullAdType = adType != null ? adType : "";
        // Every string handed on below is non-null. The argument order differs from this method's:
        // currency comes second, and an empty string sits between adUnit and adPlacement.
        String nonNullAdFormat = adFormat != null ? adFormat : "";

        // The game has no network unit id: GrowthIAA hands its own in the extra params. The
        // format, which DGAppsFlyer has no parameter for, goes there too.
        if (!nonNullAdFormat.isEmpty()) {
            try {
                // Extras are created only when needed. For example, extraParamsJson "{}" with
                // adFormat "banner" yields {"ad_format":"banner"}. An ad_format key already
                // present in the extras is overwritten.
                if (extraParams == null) extraParams = new JSONObject();
                extraParams.put("ad_format", nonNullAdFormat);
            } catch (JSONException e) {
                DGLog.e("UnityAppsFlyerImpl", "ad_format: " + e.getMessage());
            }
        }

        // 委托给 DGAppsFlyer, each value by its name (the placement is read from the token)
        DGAppsFlyer.shared().logAdRevenue(
                revenue,
                nonNullCurrency,
                nonNullMonetizationNetwork,
                nonNullMediationNetwork,
                nonNullAdType,
                nonNullAdUnit,
                "",
                nonNullAdPlacement,
                extraParams
        );
    }

    @Override
    public boolean isOrganic() {
        return DGAppsFlyer.shared().isOrganic();
    }

    @Override
    public String getConversionData() {
        // With no conversion data, callers get the empty JSON object text "{}".
        JSONObject conversionData = DGAppsFlyer.shared().getConversionData();
        if (conversionData != null) {
            return conversionData.toString();
        }
        return "{}";
    }

    @Override
    public String getAttrNetwork() {
        JSONObject conversionData = DGAppsFlyer.shared().getConversionData();
        if (conversionData != null) {
            // Returns media_source from the conversion data, or "" when that key or the data
            // itself is missing.
            return conversionData.optString("media_source", "");
        }
        return "";
    }

    @Override
    public void disableRequestServer() {
        DGAppsFlyer.shared().disableRequestServer();
    }

    @Override
    public String getAttributionId() {
        String id = DGAppsFlyer.shared().getAttributionId();
        if (id != null) {
            return id;
        }
        return "";
    }

    @Override
    public String getAppsFlyerUID() {
        String uid = DGAppsFlyer.shared().getAppsFlyerUID();
        if (uid != null) {
            return uid;
        }
        return "";
    }

    @Override
    public void setAdditionalData(String value) {
        try {
            // Malformed JSON throws only in debug mode; otherwise the additional data is left
            // unchanged.
            JSONObject additionalData = new JSONObject(value);
            DGAppsFlyer.shared().setAdditionalData(additionalData);
        } catch (JSONException e) {
            if (DGAppsFlyer.shared().isDebug()) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void updateUninstallToken(String token) {
        DGAppsFlyer.shared().updateUninstallToken(token);
    }

    @Override
    public void setCustomerUserId(String customerUserId) {
        // Logs the current AppsFlyer UID next to the new customer id, only when logging is
        // enabled.
        if (AppContext.getInstance().isEnableLog()) {
            Log.d("DGAppsFlyer", StringUtil.format("setCustomerUserId %s -> %s", DGAppsFlyer.shared().getAppsFlyerUID(), customerUserId));
        }
        DGAppsFlyer.shared().setCustomerUserId(customerUserId);
        // start() follows every customer id change, so setting the id also starts DGAppsFlyer.
        DGAppsFlyer.shared().start();
    }

    @Override
    public void logAndOpenStore(String campaign, String appId) {
        // The parameters are passed in swapped order: appId first, then campaign, with null as the
        // third argument.
        DGAppsFlyer.shared().logAndOpenStore(appId, campaign, null);
    }

    @Override
    public void logCrossPromoteImpression(String campaign, String appId) {
        // The same swapped order as logAndOpenStore: appId, campaign, null.
        DGAppsFlyer.shared().logCrossPromoteImpression(appId, campaign, null);
    }
}
