/*
 * Implements the IUnityFirebase bridge by forwarding each call to the AnalyticsFirebase singleton,
 * first turning arguments into a JSONObject where needed. Most methods are one-line pass-throughs.
 * The real work is in attribution, which logs in and builds a property object, and in ad revenue,
 * which carries small amounts across calls in UserPrefs. logAdImpressionEvent keeps a float
 * running total under Total_Revenue and passes the same revenue on to logAdRevenuesSplitEvent.
 * That method keeps its own double remainder and reports revenue in fixed 0.02 pieces.
 */
package com.melteno.analytics.firebase;

import android.os.Bundle;
import android.text.TextUtils;

import com.cocos2d.melteno.template.IUnityFirebase;
import com.melteno.common.Log;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.Util;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseImpl implements IUnityFirebase {

    @Override
    public void login(String adid) {
        //登录
        AnalyticsFirebase.getInstance().login(adid);
    }

    @Override
    public void logout() {
        //退出登陆
        AnalyticsFirebase.getInstance().logout();
    }

    /**
     * Sends a {currency, value} object as an event named by functionName. A NaN or infinite value
     * makes put throw, so no event is sent and only the error is logged.
     */
    @Override
    public void logRevenueEvent(String functionName, double value, String currency) {
        JSONObject revenueValue = new JSONObject();
        try {
            revenueValue.put("currency", currency);
            revenueValue.put("value", value);
            AnalyticsFirebase.getInstance().logEvent(functionName, revenueValue);
        } catch (JSONException e) {
            Log.e("AnalyticsFirebase logRevenueEvent fail: " + e);
        }
    }

    @Override
    public void track(String name, JSONObject properties) {
        //普通事件上报
        AnalyticsFirebase.getInstance().track(name, properties);
    }

    @Override
    public void logEvent(String name, Bundle body) {
        //普通事件上报
        try {
            // A null Bundle is passed on as null properties, not as an empty object. If
            // Util.bundleToJson throws, the event is dropped and only its name is logged.
            AnalyticsFirebase.getInstance().track(name, body == null ? null : Util.bundleToJson(body));
        } catch (JSONException e) {
            android.util.Log.e("AnalyticsFirebase", String.format(Locale.US, "logEvent fail: %s", name));
        }
    }

    @Override
    public void analyticsLogEvent(String key, String values) {
        // Null or empty values track the event with no properties. A string that does not parse as
        // a JSON object drops the event and logs only the key.
        if (values != null && !values.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(values);
                AnalyticsFirebase.getInstance().track(key, jsonObject);
            } catch (JSONException e) {
                android.util.Log.e("AnalyticsFirebase", String.format(Locale.US, "analyticsLogEvent fail: %s", key));
            }
        } else {
            AnalyticsFirebase.getInstance().track(key, null);
        }
    }

    @Override
    public void setUserProperty(String key, String jsonStr) {
        // Wraps the single pair in an object, so key "level" with "7" becomes {"level":"7"}; the
        // value stays a string. The JSONObject overload of AnalyticsFirebase.setUserProperty is
        // then called.
        JSONObject json = new JSONObject();
        try {
            json.put(key, jsonStr);
            //用户属性设置
            AnalyticsFirebase.getInstance().setUserProperty(json);
        } catch (JSONException e) {
            android.util.Log.e("AnalyticsFirebase", String.format(Locale.US, "setUserProperty fail: %s-%s", key, jsonStr));
        }
    }

    @Override
    public void setUserProperty(JSONObject properties) {
        //用户属性设置
        AnalyticsFirebase.getInstance().setUserProperty(properties);
    }

    @Override
    public void setSuperProperty(JSONObject properties) {
        //公共属性设置
        AnalyticsFirebase.getInstance().setSuperProperty(properties);
    }

    @Override
    public void setSuperProperty(String jsonStr) {
        AnalyticsFirebase.getInstance().setSuperProperty(jsonStr);
    }

    @Override
    public void recordException(String s) {
        //异常报错上报
        AnalyticsFirebase.getInstance().recordException(s);
    }

    @Override
    public void recordException(Throwable e) {
        //异常报错上报
        AnalyticsFirebase.getInstance().recordException(e);
    }

    @Override
    public void setCrashlyticsCustomKey(String key, String value) {
        AnalyticsFirebase.getInstance().setCrashlyticsCustomKey(key, value);
    }

    @Override
    public void setCrashlyticsCustomKeys(Map<String, String> map) {
        AnalyticsFirebase.getInstance().setCrashlyticsCustomKeys(map);
    }

    /**
     * Sends the same object as both user properties and super properties, user properties first.
     */
    @Override
    public void property(JSONObject properties) {
        //用户属性和公共属性设置
        AnalyticsFirebase.getInstance().setUserProperty(properties);
        AnalyticsFirebase.getInstance().setSuperProperty(properties);
    }

    /**
     * Logs in with adid only when it is non-empty, then copies each non-empty attribution field
     * under its own key; the tracker token goes under click_label. The object is stored as user
     * properties and also tracked as an adjust_attr event.
     */
    @Override
    public void setAttribution(String adid, String adNetwork,
                               String adCampaign, String adGroup,
                               String adCreative, String adTrackerName,
                               String adTrackerToken) {
        JSONObject attr = new JSONObject();
        if (!TextUtils.isEmpty(adid)) {
            AnalyticsFirebase.getInstance().login(adid);
        }
        try {
            if (!TextUtils.isEmpty(adNetwork)) {
                attr.put("network", adNetwork);
            }
            if (!TextUtils.isEmpty(adCampaign)) {
                attr.put("campaign", adCampaign);
            }
            // An empty or null adGroup becomes test_abtest. A call with every argument empty
            // therefore still stores and tracks {"adgroup":"test_abtest"}.
            if (TextUtils.isEmpty(adGroup)) {
                adGroup = "test_abtest";
            }
            attr.put("adgroup", adGroup);

            if (!TextUtils.isEmpty(adCreative)) {
                attr.put("creative", adCreative);
            }
            if (!TextUtils.isEmpty(adTrackerName)) {
                attr.put("tracker_name", adTrackerName);
            }
            if (!TextUtils.isEmpty(adTrackerToken)) {
                attr.put("click_label", adTrackerToken);
            }

            AnalyticsFirebase.getInstance().setUserProperty(attr);
            AnalyticsFirebase.getInstance().track("adjust_attr", attr);
        } catch (JSONException e) {
            android.util.Log.e("AnalyticsFirebase", "setAttribution error: " + e);
        }
    }

    /**
     * Scale applied to each incoming revenue before it is accumulated, e.g. 5.0 becomes 0.005.
     */
    private static final BigDecimal ecpmAccuracy = BigDecimal.valueOf(0.001);
    /**
     * Size of each piece reported by logAdRevenuesSplitEvent.
     */
    private static final BigDecimal revenueSplitAccuracy = BigDecimal.valueOf(0.02);

    // 累计不上报的Ad Revenue，用于累计上报
    @Override
    public void logAdImpressionEvent(double revenue, String currency, String platform, String format,
                                     String placementId, String mediation, String extraEvent) {
        // Adds the scaled revenue to the stored float total. Example: a stored 0.004 plus revenue
        // 5.0 gives 0.009, which is below 0.01, so it is saved and nothing is reported. A later
        // revenue of 3.0 makes 0.012, which is reported and resets the total to 0.
        float tempRevenue = UserPrefs.getFloatForKey("Total_Revenue", 0f) + (float)(revenue * ecpmAccuracy.doubleValue());
        if(tempRevenue < 0.01f){
            UserPrefs.setFloatForKey("Total_Revenue", tempRevenue);
        } else {
            // The reported value is the whole accumulated total, not just this call's revenue.
            JSONObject adRevenue = new JSONObject();
            try {
                adRevenue.put("currency", currency);
                adRevenue.put("value", (double)tempRevenue);
                adRevenue.put("ad_platform", platform);
                adRevenue.put("ad_format", format);
                adRevenue.put("ad_placementId", placementId);
                adRevenue.put("ad_mediation", mediation);
                AnalyticsFirebase.getInstance().track("Total_Ads_Revenue_001", adRevenue);
                // 额外事件名不为空时同样上报
                if(extraEvent != null && !extraEvent.isEmpty()){
                    AnalyticsFirebase.getInstance().track(extraEvent, adRevenue);
                }
                // The reset comes after the track calls. A JSONException before this point leaves
                // the stored total at its earlier value.
                UserPrefs.setFloatForKey("Total_Revenue", 0);
            } catch (JSONException e) {
                android.util.Log.e("AnalyticsFirebase", "logAdImpressionEvent: " + e);
            }
        }
        // Runs on every call, whether or not the total above was reported, so both accumulators
        // receive the same revenue.
        logAdRevenuesSplitEvent(revenue, currency);
    }

    // 分割累计广告收入上报，每0.02拆分单独上报一次
    @Override
    public void logAdRevenuesSplitEvent(double revenue, String currency){
        // The scaling and splitting use BigDecimal arithmetic, while the carried remainder is
        // stored and read back as a double.
        BigDecimal calcValue = BigDecimal.valueOf(revenue);
        calcValue = calcValue.multiply(ecpmAccuracy);
        BigDecimal splitSave = BigDecimal.valueOf(UserPrefs.getDoubleForKey("Total_Ads_Revenue_001split002", 0));
        splitSave = splitSave.add(calcValue);
        // Example: a stored 0.003 plus revenue 50.0, scaled to 0.05, is 0.053. Dividing by 0.02
        // gives quotient 2 and remainder 0.013, so two 0.02 events are sent.
        BigDecimal[] splitResult = splitSave.divideAndRemainder(revenueSplitAccuracy);
        int  splitInt = splitResult[0].intValue();
        double splitDouble = splitResult[1].doubleValue();
        if(splitInt > 0){
            for (int i = 0; i < splitInt; i++){
                JSONObject adRevenue = new JSONObject();
                try {
                    adRevenue.put("currency", currency);
                    adRevenue.put("value", 0.02);
                } catch (JSONException e) {
                    android.util.Log.e("AnalyticsFirebase", "logAdRevenuesSplitEvent: " + e);
                }
                AnalyticsFirebase.getInstance().track("Total_Ads_Revenue_001split002", adRevenue);
            }
        }
        // A remainder under 0.01 is carried to the next call. The 0.013 from the example is at
        // least 0.01, so it is reported at once as its own event and the carry is reset to 0.
        if(splitDouble < 0.01){
            UserPrefs.setDoubleForKey("Total_Ads_Revenue_001split002", splitDouble);
        } else {
            JSONObject adRevenue = new JSONObject();
            try {
                adRevenue.put("currency", currency);
                adRevenue.put("value", splitDouble);
            } catch (JSONException e) {
                android.util.Log.e("AnalyticsFirebase", "logAdRevenuesSplitEvent: " + e);
            }
            AnalyticsFirebase.getInstance().track("Total_Ads_Revenue_001split002", adRevenue);
            UserPrefs.setDoubleForKey("Total_Ads_Revenue_001split002", 0);
        }
    }

    // 非累计的Ad Revenue方法，用于广告ECPM计算
    @Override
    public void logAdEcpmEvent(double revenue, String currency, String platform, String format, String adUnitId) {
        // Reports this one impression's revenue unscaled and without accumulation.
        JSONObject adRevenue = new JSONObject();
        try {
            adRevenue.put("currency", currency);
            adRevenue.put("value", revenue);
            adRevenue.put("ad_platform", platform);
            adRevenue.put("ad_format", format);
            // ad_level is the last character of adUnitId parsed as an int, e.g. "unit_3" gives 3.
            // A non-digit last character throws NumberFormatException, an empty id throws
            // StringIndexOutOfBoundsException, and a null id throws NullPointerException. The
            // JSONException handler catches none of these.
            adRevenue.put("ad_level", Integer.parseInt(adUnitId.substring(adUnitId.length() -1)));
            AnalyticsFirebase.getInstance().track("Once_Ads_Ecpm", adRevenue);
        } catch (JSONException e) {
            android.util.Log.e("AnalyticsFirebase", "logAdEcpmEvent: " + e);
        }
    }

    @Override
    public void crashlyticsLog(String msg) {
        AnalyticsFirebase.getInstance().crashlyticsLog(msg);
    }
}
