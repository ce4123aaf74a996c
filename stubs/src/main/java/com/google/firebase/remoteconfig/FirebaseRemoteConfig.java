// Stand-in for Firebase Remote Config (Firebase needs a tree of AARs here). The active values are
// what the last fetch activated. There is no console or server: the values a fetch brings are the
// ones given to setFetchedValues (what the console would hold); setFetchFailsForTest makes fetches fail (no network).
// A fetch answers with a Task (the real play-services-tasks).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();
    private boolean fetchFails;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setFetchedValues(Map<String, Object> values) {
        fetched.clear();
        fetched.putAll(values);
    }

    public synchronized void setFetchFailsForTest(boolean fails) {
        fetchFails = fails;
    }

    /** Fetches and activates; the result is true when the active values changed. A failed fetch keeps them. */
    public synchronized Task<Boolean> fetchAndActivate() {
        if (fetchFails) return Tasks.forException(new FirebaseException("fetch failed"));
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    private synchronized String value(String key) {
        Object v = active.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public long getLong(String key) {
        return (long) getDouble(key);
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }
}
