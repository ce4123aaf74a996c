// Stand-in for Firebase Analytics (Firebase needs a tree of AARs here): records each logged event
// with the default parameters merged, the user id and user properties, where a test can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Bundle> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private Bundle defaultParameters = new Bundle();
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Each recorded event is a Bundle of its parameters plus "event_name". */
    public synchronized void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(defaultParameters);
        if (params != null) event.putAll(params);
        event.putString("event_name", name);
        events.add(event);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setDefaultEventParameters(Bundle parameters) {
        if (parameters == null) defaultParameters = new Bundle();
        else defaultParameters.putAll(parameters);
    }

    public synchronized List<Bundle> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    public synchronized String getUserId() {
        return userId;
    }
}
