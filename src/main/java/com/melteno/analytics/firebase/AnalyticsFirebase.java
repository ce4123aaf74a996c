/*
 * Wraps Firebase Analytics, Crashlytics and Messaging behind one shared instance. init() creates
 * the FirebaseAnalytics handle from AppContext and starts the token request. Until init() runs,
 * logEvent, setUserProperty and setSuperProperty return at once, while login and logout still
 * reach Crashlytics. track() lets the listener rewrite each event's properties before logEvent
 * turns them into a Bundle through toBundle. Super properties gather in one JSONObject across
 * calls, and the whole set is handed to Firebase as default event parameters each time.
 */
package com.melteno.analytics.firebase;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melteno.common.AppContext;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase analytics, crash reporting and messaging token. init() must run before the event and
 * user-property calls; it asks for the messaging token, which reaches the listener on the main thread once it comes.
 */
public class AnalyticsFirebase {
    private static final String TAG = "AnalyticsFirebase";
    /**
     * Created eagerly at class load, so getInstance() never returns null and every caller shares
     * one listener, log switch and super property set.
     */
    private static final AnalyticsFirebase sInstance = new AnalyticsFirebase();

    private FirebaseListener mListener;
    private boolean mIsLog;
    private FirebaseAnalytics mAnalytics;
    /**
     * Gathers every key passed to setSuperProperty. Later values overwrite earlier ones, and this
     * class removes no key, so the full set is resent on each call.
     */
    private final JSONObject mSuperProperties = new JSONObject();

    public static AnalyticsFirebase getInstance() {
        return sInstance;
    }

    public void setListener(FirebaseListener listener) {
        mListener = listener;
    }

    public void setLog(boolean log) {
        mIsLog = log;
    }

    public void init() {
        mAnalytics = FirebaseAnalytics.getInstance(AppContext.getContext());
        // The callback reads the listener current when the token arrives, not the one set when
        // init() ran. A failed task gives a null token, which is logged but not passed on.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token = task.isSuccessful() ? task.getResult() : null;
            if (mIsLog) Log.i(TAG, "token: " + token);
            if (mListener != null && token != null) {
                mListener.onGetTokenDidComplete(token);
            }
        });
    }

    public void login(String userId) {
        // Crashlytics gets the id even before init(), since this line does not depend on
        // mAnalytics.
        if (mAnalytics != null) mAnalytics.setUserId(userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public void logout() {
        if (mAnalytics != null) mAnalytics.setUserId(null);
        // Firebase Analytics clears the user id with null, while Crashlytics is given an empty
        // string.
        FirebaseCrashlytics.getInstance().setUserId("");
    }

    /**
     * Logs the event as given, without the listener.
     */
    public void logEvent(String name, JSONObject properties) {
        if (mAnalytics == null) return;
        mAnalytics.logEvent(name, properties == null ? null : toBundle(properties));
        if (mIsLog) Log.i(TAG, "logEvent: " + name + " " + properties);
    }

    /**
     * The listener's onWillTrackEvent sees each event first; what it returns is logged.
     */
    public void track(String name, JSONObject properties) {
        if (mListener != null) {
            // The listener's result replaces the properties. If it returns null, the event is
            // logged with no parameters.
            properties = mListener.onWillTrackEvent(name, properties);
        }
        logEvent(name, properties);
    }

    public void setUserProperty(JSONObject properties) {
        if (mAnalytics == null || properties == null) return;
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = properties.opt(key);
            // Each value is sent as its string form. A missing value or JSONObject.NULL passes
            // null, which clears that user property in Firebase.
            mAnalytics.setUserProperty(key, value == null || value == JSONObject.NULL ? null : String.valueOf(value));
        }
    }

    /**
     * Super properties are added to every event that follows.
     */
    public void setSuperProperty(JSONObject properties) {
        if (mAnalytics == null || properties == null) return;
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                mSuperProperties.put(key, properties.opt(key));
            }
        } catch (JSONException e) {
            // If copying fails, the keys copied so far stay in place and the set is still pushed
            // to Firebase below.
            Log.e(TAG, "setSuperProperty: " + e);
        }
        // The whole gathered set replaces Firebase's default event parameters, not just the new
        // keys. For example, setting {a:1} and then {b:2} leaves both a and b on later events.
        mAnalytics.setDefaultEventParameters(toBundle(mSuperProperties));
    }

    public void setSuperProperty(String json) {
        try {
            setSuperProperty(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "setSuperProperty: " + json);
        }
    }

    public void recordException(String message) {
        // The message is wrapped in a new Exception, so the recorded stack trace is the one at
        // this call.
        FirebaseCrashlytics.getInstance().recordException(new Exception(message));
    }

    public void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public void setCrashlyticsCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public void setCrashlyticsCustomKeys(Map<String, String> keys) {
        if (keys == null) return;
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            FirebaseCrashlytics.getInstance().setCustomKey(entry.getKey(), entry.getValue());
        }
    }

    public void crashlyticsLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Numbers stay numbers (whole ones as long); everything else is sent as its string form.
     */
    private static Bundle toBundle(JSONObject properties) {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = properties.opt(key);
            // For example, {"level": 3, "score": 2.5, "ok": true} becomes level as long 3, score
            // as double 2.5 and ok as the string "true". Null values and JSONObject.NULL are
            // dropped.
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value != null && value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
