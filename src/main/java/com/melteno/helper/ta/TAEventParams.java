/*
 * Converts event properties, given as JSON text or a JSONObject, into a read-only map of top-level
 * keys to values; null, blank, empty or unparsable input yields an empty map instead of an
 * exception.
 */
package com.melteno.helper.ta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TA事件参数工具
 */
public final class TAEventParams {
    private TAEventParams() {
    }

    public static Map<String,Object> toMap(String paramsJson) {
        if (paramsJson == null || paramsJson.trim().isEmpty()) return Collections.emptyMap();
        try {
            return toMap(new JSONObject(paramsJson));
        } catch (JSONException e) {
            return Collections.emptyMap();
        }
    }

    public static Map<String,Object> toMap(JSONObject paramsJson) {
        if (paramsJson == null || paramsJson.length() == 0) return Collections.emptyMap();
        Map<String,Object> params = new HashMap<String,Object>(paramsJson.length());
        for (Iterator<String> keys = paramsJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = paramsJson.opt(key);
            // JSONObject.NULL becomes a plain Java null, so callers never see the sentinel; nested
            // objects and arrays are stored as they are.
            params.put(key, value == JSONObject.NULL ? null : value);
        }
        return Collections.unmodifiableMap(params);
    }
}
