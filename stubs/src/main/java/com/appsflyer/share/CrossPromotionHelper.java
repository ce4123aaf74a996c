// Stand-in for the AppsFlyer SDK's com.appsflyer.share.CrossPromotionHelper (see AppsFlyerLib): the impression or click
// is logged as an event; a click opens the promoted app's store page.
package com.appsflyer.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class CrossPromotionHelper {
    public static void logCrossPromoteImpression(Context context, String appId, String campaign, Map<String, String> params) {
        AppsFlyerLib.getInstance().logEvent(context, "af_cross_promotion", values(appId, campaign, params), null);
    }

    public static void logAndOpenStore(Context context, String appId, String campaign, Map<String, String> params) {
        AppsFlyerLib.getInstance().logEvent(context, "af_app_invites", values(appId, campaign, params), null);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AppsFlyer", "no store for " + appId);
        }
    }

    private static Map<String, Object> values(String appId, String campaign, Map<String, String> params) {
        Map<String, Object> values = new HashMap<>();
        if (params != null) {
            values.putAll(params);
        }
        values.put("af_promoted_app_id", appId);
        values.put("af_campaign", campaign);
        return values;
    }
}
