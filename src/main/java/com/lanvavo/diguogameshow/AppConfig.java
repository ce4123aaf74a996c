/*
 * Reads typed feature switches from the cached remote settings JSON. Each getter reads and parses
 * the cached string again on every call, so values follow the cache as it changes. A null context,
 * an empty cache or unparsable text all produce an empty object, which makes the caller's default
 * win. The TA helpers add clamping and a country block list on top. getIsLocalCBInterstititial
 * relies on the context that MeltenoGameShow.setContext stores.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.text.TextUtils;

import com.melteno.common.UserPrefs;
import com.melteno.engage.growth.core.GrowthRemoteConfigProvider;

import org.json.JSONObject;

/**
 * The game show's "game function setting" switches. The remote settings are the JSON object
 * game_function_setting that GrowthRemoteConfigProvider fetches and keeps in UserPrefs; a key that
 * is absent or of another type gives the caller's default.
 */
public class AppConfig {
    static volatile Context sContext;

    private static JSONObject settings(Context context) {
        // The context only gates the read; the value itself comes from UserPrefs.
        if (context == null) {
            return new JSONObject();
        }
        String raw = UserPrefs.getStringForKey(GrowthRemoteConfigProvider.CACHE_KEY, "");
        try {
            return TextUtils.isEmpty(raw) ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean getGameFunctionSetting(Context context, String key, boolean def) {
        Object v = settings(context).opt(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // A number counts as true unless it truncates to 0, so 0.5 gives false and 2 gives
            // true.
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = (String) v;
            // Only true or false (in any case) and 1 or 0 are recognised; any other string, such
            // as "yes", gives the default.
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) return true;
            if ("false".equalsIgnoreCase(s) || "0".equals(s)) return false;
        }
        return def;
    }

    public static float getGameFunctionSetting(Context context, String key, float def) {
        Object v = settings(context).opt(key);
        if (v instanceof Number) {
            return ((Number) v).floatValue();
        }
        if (v instanceof String) {
            try {
                return Float.parseFloat((String) v);
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    public static String getGameFunctionSetting(Context context, String key, String def) {
        Object v = settings(context).opt(key);
        // A non-string value comes back as its JSON text, so the number 3 gives "3"; an explicit
        // JSON null gives the default.
        return v == null || v == JSONObject.NULL ? def : v.toString();
    }

    /** TA sampling rate in percent (0..100), setting ta_rate. */
    public static int getTARate(Context context) {
        // The float getter accepts both 55.9 and "55.9", and the cast truncates either one to 55;
        // 150 is then clamped to 100 and -5 to 0.
        int rate = (int) getGameFunctionSetting(context, "ta_rate", 100f);
        return Math.max(0, Math.min(100, rate));
    }

    /** TA is off for the countries listed (comma separated) in setting ta_off_countries. */
    public static boolean isTAOn(Context context, String countryCode) {
        String off = getGameFunctionSetting(context, "ta_off_countries", "");
        // With no country or no list, TA stays on.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(off)) {
            return true;
        }
        for (String c : off.split(",")) {
            // Entries are trimmed and compared ignoring case, so the list "us, GB" turns TA off
            // for "gb".
            if (c.trim().equalsIgnoreCase(countryCode)) {
                return false;
            }
        }
        return true;
    }

    public static boolean getIsLocalCBInterstititial() {
        return getGameFunctionSetting(sContext, "local_cb_interstitial", false);
    }
}
