/*
 * Keeps a persisted event queue in SharedPreferences and drains it on one background thread. init
 * stores the application context and config, which the queue needs: track,
 * setPersistentSuperProperties and sendInstallEvent do nothing before it. track and controlTrack
 * build an event from layered properties, append it to the queue and schedule a flush. flush takes
 * batches of the oldest events, posts them, and removes the accepted ones by event id. Access to
 * the queue and the property objects is synchronized on the class, while the network call runs
 * outside that lock.
 */
package com.melteno.baselink.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.rate_control.ServerControl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * BaseLink's event upload. track() stores each event at once (so one tracked from a crashing
 * thread survives the process) and uploads the queue in the background to the server named by the
 * game-function setting baselink_server_url (baselink_test_server_url with useTestServer), signed
 * with HMAC-SHA256 of the body under signKey. Each event the server accepted is handed to the
 * upload listener. Without a server setting the events stay queued.
 */
public class BaseLinkAnalytics {
    /**
     * Called on the flush thread once for each event of a batch the server accepted, after that
     * batch has left the queue.
     */
    public interface OnEventUploadListener {
        void onEventUploaded(String eventName, JSONObject properties);
    }

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkAnalytics] ";
    private static final String PREFS = "baselink_analytics";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_PERSISTENT = "persistent_super_properties";
    private static final String KEY_INSTALL_SENT = "install_sent";
    /**
     * Cap on queued events; beyond it the oldest are dropped, e.g. the 501st track drops the first
     * queued event.
     */
    private static final int MAX_QUEUE = 500;
    /**
     * Most events one upload carries; a queue of 120 goes out as 50, 50 and 20.
     */
    private static final int BATCH = 50;

    /**
     * Set by init; null means not initialized, and prefs() cannot be used without it.
     */
    private static Context sContext;
    private static BaseLinkAnalyticsConfig sConfig;
    private static ServerControl sController;
    private static OnEventUploadListener sUploadListener;
    /**
     * Kept in memory only, so these last until the process ends; the TA set is separate so it can
     * be removed from or cleared on its own.
     */
    private static final JSONObject sSuperProperties = new JSONObject();
    private static final JSONObject sTASuperProperties = new JSONObject();
    /**
     * One worker thread, so flush runs never overlap; each flushLater queues another run, which
     * returns at once when nothing is left.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static synchronized void init(Context context, BaseLinkAnalyticsConfig config) {
        sContext = context.getApplicationContext();
        sConfig = config;
        // Starts uploading events left queued by an earlier run.
        flushLater();
    }

    public static void track(String eventName) {
        track(eventName, new JSONObject());
    }

    public static void track(String eventName, String properties) {
        track(eventName, parse(properties));
    }

    public static void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        synchronized (BaseLinkAnalytics.class) {
            if (sContext == null || TextUtils.isEmpty(eventName)) {
                Log.w(TAG, PREFIX + "track before init or without a name: " + eventName);
                return;
            }
            try {
                // Layering order sets precedence: persistent, then super, then TA super, then the
                // event's own properties, each overwriting same-named keys before it; persistent
                // level=1 with event level=3 gives level=3.
                JSONObject props = new JSONObject();
                merge(props, parse(prefs().getString(KEY_PERSISTENT, "")));
                merge(props, sSuperProperties);
                merge(props, sTASuperProperties);
                merge(props, properties);
                event.put("event_name", eventName)
                        .put("event_id", UUID.randomUUID().toString())
                        .put("time", System.currentTimeMillis())
                        .put("properties", props);
                JSONArray queue = queue();
                queue.put(event);
                // Trims from the front so the newest events survive.
                while (queue.length() > MAX_QUEUE) {
                    queue.remove(0);
                }
                // commit writes synchronously, so the event is on disk before track returns.
                prefs().edit().putString(KEY_QUEUE, queue.toString()).commit();
            } catch (Exception e) {
                Log.e(TAG, PREFIX + "track failed: " + eventName, e);
                // A failed event is not queued and no flush is scheduled.
                return;
            }
            if (sConfig.debugMode) {
                Log.d(TAG, PREFIX + "track " + event);
            }
        }
        // Scheduled outside the lock; the flush itself takes the same lock.
        flushLater();
    }

    public static void controlTrack(String eventName) {
        controlTrack(eventName, new JSONObject());
    }

    public static void controlTrack(String eventName, String properties) {
        controlTrack(eventName, parse(properties));
    }

    /** Sent only when the rate controller (once the server config arrived) lets the event through. */
    public static void controlTrack(String eventName, JSONObject properties) {
        ServerControl control = sController;
        // With no controller set every event goes through; with one, the controller must be on and
        // must enable the event by name.
        if (control != null && !(control.isOn() && control.isEventOnWithName(eventName))) {
            return;
        }
        track(eventName, properties);
    }

    public static synchronized void setSuperProperties(JSONObject properties) {
        // Shallow merge: same-named keys are replaced, all others kept.
        merge(sSuperProperties, properties);
    }

    public static void setSuperProperties(String properties) {
        setSuperProperties(parse(properties));
    }

    public static synchronized void setPersistentSuperProperties(JSONObject properties) {
        // Before init there is nowhere to store them, so the call is dropped.
        if (sContext == null) {
            return;
        }
        JSONObject stored = parse(prefs().getString(KEY_PERSISTENT, ""));
        merge(stored, properties);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs().edit().putString(KEY_PERSISTENT, stored.toString()).apply();
    }

    public static void setPersistentSuperProperties(String properties) {
        setPersistentSuperProperties(parse(properties));
    }

    public static synchronized void setTASuperProperties(JSONObject properties) {
        merge(sTASuperProperties, properties);
    }

    public static synchronized void removeTASuperProperty(String propertyName) {
        sTASuperProperties.remove(propertyName);
    }

    public static synchronized void clearTASuperProperties() {
        // Removes each key in place; the field is final, so the object itself cannot be replaced.
        Iterator<String> keys = sTASuperProperties.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    /** dg_install, once per install. */
    public static synchronized void sendInstallEvent() {
        if (sContext == null || prefs().getBoolean(KEY_INSTALL_SENT, false)) {
            return;
        }
        // The flag is set before tracking, so a second call in the same install returns early.
        prefs().edit().putBoolean(KEY_INSTALL_SENT, true).apply();
        track("dg_install");
    }

    public static void setController(ServerControl control) {
        sController = control;
    }

    public static void setOnEventUploadListener(OnEventUploadListener listener) {
        sUploadListener = listener;
    }

    private static void flushLater() {
        sExecutor.execute(BaseLinkAnalytics::flush);
    }

    /** Uploads the queue in batches; stops at the first failure and keeps what was not accepted. */
    private static void flush() {
        // Each pass uploads one batch; the loop ends when the server setting is empty, the queue
        // is empty or an upload fails, and a failed batch stays queued for a later flush.
        while (true) {
            String url;
            JSONArray batch = new JSONArray();
            // Reads the URL and copies the batch under the lock, then releases it so track is not
            // blocked by the network call.
            synchronized (BaseLinkAnalytics.class) {
                if (sContext == null) {
                    return;
                }
                url = AppConfig.getGameFunctionSetting(sContext,
                        sConfig.useTestServer ? "baselink_test_server_url" : "baselink_server_url", "");
                JSONArray queue = queue();
                for (int i = 0; i < queue.length() && i < BATCH; i++) {
                    batch.put(queue.optJSONObject(i));
                }
            }
            if (TextUtils.isEmpty(url) || batch.length() == 0 || !post(url, batch)) {
                return;
            }
            Set<String> sent = new HashSet<>();
            for (int i = 0; i < batch.length(); i++) {
                sent.add(batch.optJSONObject(i).optString("event_id"));
            }
            synchronized (BaseLinkAnalytics.class) {
                // Rebuilds the queue from the current stored state, dropping only the sent ids;
                // events added during the post, or a trim by the cap, are kept intact.
                JSONArray queue = queue(), left = new JSONArray();
                for (int i = 0; i < queue.length(); i++) {
                    if (!sent.contains(queue.optJSONObject(i).optString("event_id"))) {
                        left.put(queue.optJSONObject(i));
                    }
                }
                prefs().edit().putString(KEY_QUEUE, left.toString()).commit();
            }
            // Read once so the whole batch goes to the same listener.
            OnEventUploadListener listener = sUploadListener;
            for (int i = 0; listener != null && i < batch.length(); i++) {
                JSONObject event = batch.optJSONObject(i);
                listener.onEventUploaded(event.optString("event_name"), event.optJSONObject("properties"));
            }
        }
    }

    private static boolean post(String url, JSONArray events) {
        HttpURLConnection connection = null;
        try {
            // Body: app id, app version and the batch under "events".
            JSONObject body = new JSONObject()
                    .put("app_id", sConfig.staAppId)
                    .put("app_version", sConfig.appVersion)
                    .put("events", events);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connect and read so a stalled server cannot hold the single
            // flush thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-App-Id", sConfig.staAppId);
            // The signature covers the exact bytes written next.
            connection.setRequestProperty("X-Sign", sign(data));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int code = connection.getResponseCode();
            if (sConfig.debugMode) {
                Log.d(TAG, PREFIX + "upload " + events.length() + " events: http " + code);
            }
            // Only a 2xx answer counts as accepted; anything else, including a thrown exception,
            // leaves the batch queued.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.w(TAG, PREFIX + "upload failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String sign(byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sConfig.signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits, so the 32-byte HMAC-SHA256 gives a
        // 64-character string.
        for (byte b : mac.doFinal(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Callers check sContext first; this would throw with a null context.
     */
    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray queue() {
        try {
            // An unreadable stored queue is treated as empty, and the next write replaces it.
            return new JSONArray(prefs().getString(KEY_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static JSONObject parse(String json) {
        try {
            // Null, empty or malformed JSON becomes an empty object, so callers never get null.
            return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        // A null source leaves the target unchanged.
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                into.put(key, from.opt(key));
            } catch (Exception ignored) {
            }
        }
    }
}
