// Stand-in for the ThinkingData Android SDK's TDAnalytics (the SDK is not served). It keeps the
// distinct/device id, account id, super properties and user properties, and records each tracked
// event with the super properties merged under its own properties (getTrackedEvents). It sends nothing.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDAnalytics {
    private static final String TAG = "TDAnalytics";

    public interface TDAutoTrackEventHandler {
        JSONObject getAutoTrackEventProperties(int eventType, JSONObject properties);
    }

    private static TDConfig config;
    private static boolean logEnabled;
    private static String deviceId;
    private static String accountId;
    private static SharedPreferences prefs;
    private static JSONObject superProperties = new JSONObject();
    private static JSONObject userProperties = new JSONObject();
    private static final List<JSONObject> events = new ArrayList<>();

    public static synchronized void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static synchronized void init(TDConfig tdConfig) {
        config = tdConfig;
        prefs = tdConfig.context.getSharedPreferences("cn.thinkingdata.analytics", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        accountId = prefs.getString("account_id", null);
    }

    /** APP_INSTALL (32) is tracked once per install; the handler adds its properties to each auto event. */
    public static synchronized void enableAutoTrack(int types, TDAutoTrackEventHandler handler) {
        if (config == null) return;
        if ((types & 32) != 0 && !prefs.getBoolean("installed", false)) {
            prefs.edit().putBoolean("installed", true).apply();
            JSONObject properties = handler == null ? new JSONObject() : handler.getAutoTrackEventProperties(32, new JSONObject());
            record("ta_app_install", "track", null, properties);
        }
    }

    public static synchronized void track(String name, JSONObject properties) {
        record(name, "track", null, properties);
    }

    /**
     * Deduplicated here by name alone among recorded events, and the event is dropped if it was
     * seen; ThinkingData's SDK sends each first event and leaves the check to its server, keyed by
     * a first-check id.
     */
    public static synchronized void track(TDFirstEvent event) {
        for (JSONObject e : events) {
            if ("track_first".equals(e.optString("type")) && event.name.equals(e.optString("event_name"))) return;
        }
        record(event.name, "track_first", null, event.properties);
    }

    public static synchronized void track(TDUpdatableEvent event) {
        JSONObject old = find(event.name, event.eventId);
        if (old == null) {
            record(event.name, "track_update", event.eventId, event.properties);
        } else {
            // Merged into the stored event in memory; ThinkingData's SDK instead sends each update
            // as its own event and leaves merging to the server.
            merge(old.optJSONObject("properties"), event.properties);
        }
    }

    public static synchronized void track(TDOverWritableEvent event) {
        JSONObject old = find(event.name, event.eventId);
        if (old != null) events.remove(old);
        record(event.name, "track_overwrite", event.eventId, event.properties);
    }

    public static synchronized TDPresetProperties getPresetProperties() {
        JSONObject p = new JSONObject();
        try {
            p.put("#device_id", deviceId);
            p.put("#app_id", config == null ? null : config.appId);
        } catch (JSONException ignored) {
        }
        return new TDPresetProperties(p);
    }

    public static synchronized void userSet(JSONObject properties) {
        if (config != null) merge(userProperties, properties);
    }

    public static synchronized void userSetOnce(JSONObject properties) {
        if (config == null || properties == null) return;
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!userProperties.has(key)) put(userProperties, key, properties.opt(key));
        }
    }

    public static synchronized void userAdd(JSONObject properties) {
        if (config == null || properties == null) return;
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            double sum = userProperties.optDouble(key, 0) + properties.optDouble(key, 0);
            put(userProperties, key, sum);
        }
    }

    public static synchronized void userAppend(JSONObject properties) {
        if (config == null || properties == null) return;
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray list = userProperties.optJSONArray(key);
            if (list == null) list = new JSONArray();
            JSONArray add = properties.optJSONArray(key);
            for (int i = 0; add != null && i < add.length(); i++) list.put(add.opt(i));
            put(userProperties, key, list);
        }
    }

    public static synchronized void userUnset(String... names) {
        for (String name : names) userProperties.remove(name);
    }

    public static synchronized void userDelete() {
        userProperties = new JSONObject();
    }

    public static synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public static synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public static synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    public static synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static synchronized String getDistinctId() {
        return deviceId;
    }

    public static synchronized void login(String id) {
        accountId = id;
        if (prefs != null) prefs.edit().putString("account_id", id).apply();
    }

    public static synchronized void logout() {
        accountId = null;
        if (prefs != null) prefs.edit().remove("account_id").apply();
    }

    /** Nothing is sent; flushing only logs how many events were recorded. */
    public static synchronized void flush() {
        if (logEnabled) Log.i(TAG, "flush: " + events.size() + " events to " + (config == null ? null : config.getServerUrl()));
    }

    /** Each recorded event: event_name, type, event_id, distinct_id, account_id and the merged properties. */
    public static synchronized List<JSONObject> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized JSONObject getUserProperties() {
        return copy(userProperties);
    }

    public static synchronized String getAccountId() {
        return accountId;
    }

    private static void record(String name, String type, String eventId, JSONObject properties) {
        if (config == null) return;
        JSONObject merged = copy(superProperties);
        merge(merged, properties);
        JSONObject event = new JSONObject();
        put(event, "event_name", name);
        put(event, "type", type);
        put(event, "event_id", eventId);
        put(event, "distinct_id", deviceId);
        put(event, "account_id", accountId);
        put(event, "properties", merged);
        events.add(event);
        if (logEnabled) Log.i(TAG, "track: " + event);
    }

    private static JSONObject find(String name, String eventId) {
        for (JSONObject e : events) {
            if (name.equals(e.optString("event_name")) && eventId != null && eventId.equals(e.optString("event_id"))) return e;
        }
        return null;
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (into == null || from == null) return;
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            put(into, key, from.opt(key));
        }
    }

    private static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        merge(c, o);
        return c;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
