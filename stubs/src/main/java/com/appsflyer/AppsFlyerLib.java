// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (the served 6.13.0 lacks AFAdRevenueData,
// MediationNetwork and the 4-argument AppsFlyerConsent that the code calls; the attribution service is not rebuilt).
// It keeps the dev key, customer user id, consent, uninstall token and a generated AppsFlyer UID (kept in the app's preferences),
// records logged events and ad revenue, and after start reports organic conversion data to the conversion listener.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> events = new ArrayList<>();
    private String devKey;
    private String customerUserId;
    private AppsFlyerConsent consent;
    private AppsFlyerConversionListener conversionListener;
    private Map<String, Object> additionalData;
    private boolean debug;
    private String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setDebugLog(boolean debug) {
        this.debug = debug;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    /**
     * Fails without init's dev key; otherwise reports success, then the (organic) install's
     * conversion data.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (this.devKey == null || !this.devKey.equals(devKey)) {
            handler.post(() -> listener.onError(41, "No dev key"));
            return;
        }
        String uid = getAppsFlyerUID(context);
        handler.post(() -> {
            listener.onSuccess();
            if (conversionListener != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("af_status", "Organic");
                data.put("is_first_launch", true);
                data.put("af_uid", uid);
                conversionListener.onConversionDataSuccess(data);
            }
        });
        log("start " + customerUserId);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        record(eventName + " " + eventValues);
        if (listener != null) {
            handler.post(listener::onSuccess);
        }
    }

    public void logAdRevenue(AFAdRevenueData data, Map<String, Object> additionalParameters) {
        record("ad_revenue " + data + " " + additionalParameters);
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consent = consent;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        log("uninstall token " + token);
    }

    public void setCustomerUserId(String id) {
        this.customerUserId = id;
    }

    public void setAdditionalData(Map<String, Object> data) {
        this.additionalData = data;
    }

    /** Generated once per install: the first start time and a random number. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    /** The Facebook attribution id; none without the Facebook app. */
    public String getAttributionId(Context context) {
        return null;
    }

    private void record(String event) {
        synchronized (events) {
            events.add(event);
        }
        log(event);
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    /** The events and ad revenue logged so far ("name {values}", "ad_revenue ..."), oldest first. */
    public List<String> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public String getUninstallTokenForTest() {
        return uninstallToken;
    }
}
