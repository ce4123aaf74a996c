/*
 * Wraps UserPrefs so that every TE key carries the te_ prefix and maps are kept as Gson JSON
 * strings. ClientDataAnalytics and TeTAData each read their map once, in their constructors, and
 * then write it whole after each change.
 */
package com.melteno.engage.te.domain;

import com.google.gson.Gson;
import com.melteno.common.UserPrefs;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TE's stored state: strings and Gson maps in UserPrefs under "te_" + key.
 */
public class TeUserPrefs {
    private static final String PREFIX = "te_";
    private final Gson gson = new Gson();

    /** The stored map, or an empty one; always mutable. */
    public <K, V> Map<K, V> getMap(String key, Type type) {
        // A fresh ConcurrentHashMap, so callers can change it and it may be shared across threads.
        Map<K, V> map = new ConcurrentHashMap<>();
        String json = getString(key, null);
        if (json != null && !json.isEmpty()) {
            try {
                Map<K, V> stored = gson.fromJson(json, type);
                // A null key or value in the stored JSON makes putAll throw inside the try; the
                // error is logged and the entries copied so far are returned.
                if (stored != null) map.putAll(stored);
            } catch (Exception e) {
                android.util.Log.e("TEABTest", "getMap " + key, e);
            }
        }
        return map;
    }

    public void putMap(String key, Map<?, ?> map) {
        putString(key, gson.toJson(map));
    }

    public void putString(String key, String value) {
        UserPrefs.setStringForKey(PREFIX + key, value);
    }

    public String getString(String key, String defaultValue) {
        return UserPrefs.getStringForKey(PREFIX + key, defaultValue);
    }
}
