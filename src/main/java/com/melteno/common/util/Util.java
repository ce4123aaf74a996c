/*
 * Reads the application's manifest meta-data, either as text or as a boolean with a default. Also
 * converts between Bundle and JSONObject recursively. Nested Bundles become nested JSON objects
 * and back, Java arrays become JSONArray, and JSON numbers map to int, long or double. JSON null
 * entries are dropped on the way back to a Bundle.
 */
package com.melteno.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melteno.common.AppContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Util {

    private static Bundle metaData() {
        Context context = AppContext.getContext();
        // Returns null before AppContext holds a context, which the callers treat the same as
        // absent meta-data.
        if (context == null) return null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The application's meta-data value as text, or null when absent.
     */
    public static String getMetaData(String key) {
        Bundle bundle = metaData();
        // bundle.get returns a value of any type, such as an int, which then comes back as its
        // text.
        Object value = bundle == null ? null : bundle.get(key);
        return value == null ? null : value.toString();
    }

    public static boolean getMetaDataBoolean(String key, boolean defaultValue) {
        Bundle bundle = metaData();
        if (bundle == null || !bundle.containsKey(key)) return defaultValue;
        Object value = bundle.get(key);
        // A non-Boolean value is parsed as text: "TRUE" gives true, while anything else, such as
        // 1, gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (bundle == null) return json;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                json.put(key, bundleToJson((Bundle) value));
            } else if (value != null && value.getClass().isArray()) {
                // JSONArray(Object) takes a Java array of any element type and wraps each element.
                json.put(key, new JSONArray(value));
            } else {
                // wrap converts collections, maps and other values into JSON-friendly types; a
                // null value becomes JSONObject.NULL.
                json.put(key, JSONObject.wrap(value));
            }
        }
        return json;
    }

    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        if (json == null) return bundle;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, jsonToBundle((JSONObject) value));
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
