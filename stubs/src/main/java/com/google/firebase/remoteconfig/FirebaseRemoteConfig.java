// Stand-in for Firebase Remote Config (Firebase needs a tree of AARs here). The active values are
// what the last fetch activated. There is no console or server: the values a fetch brings are the
// ones given to setFetchedValues (what the console would hold).
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    public interface OnCompleteListener {
        void onComplete(boolean success, boolean activated);
    }

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setFetchedValues(Map<String, Object> values) {
        fetched.clear();
        fetched.putAll(values);
    }

    /** Fetches and activates; activated is true when the active values changed. */
    public void fetchAndActivate(OnCompleteListener listener) {
        boolean changed;
        synchronized (this) {
            changed = !active.equals(fetched);
            active.clear();
            active.putAll(fetched);
        }
        listener.onComplete(true, changed);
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
