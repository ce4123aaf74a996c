package com.lanvavo.diguogameshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Statistics side of the game show library: active days, house-ad show/click counts, the push
 * token and the TA switch.
 */
public class MeltenoSta {
    private static final String TAG = "fungame";
    static final String PREFS = "diguogameshow_sta";
    private static final String KEY_ACTIVE_DAYS = "active_days";
    private static final String KEY_LAST_ACTIVE_DAY = "last_active_day";

    private static final List<MeltenoStaListener> sListeners = new CopyOnWriteArrayList<>();
    private static volatile String sIp;
    private static volatile boolean sIsDB;
    private static volatile String sCountryCode;

    static {
        try {
            System.loadLibrary("diguogameshow");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library 'diguogameshow'", e);
        }
    }

    public static void addListener(MeltenoStaListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
            // The library looks the IP up from setContext on, so it may have answered already.
            if (sCountryCode != null) {
                listener.onIP(sIp, sCountryCode, sIsDB);
            }
        }
    }

    /** Called back by the native library when the IP lookup answers. */
    static void onIP(String ip, String countryCode, boolean isDB) {
        sIp = ip;
        sIsDB = isDB;
        sCountryCode = countryCode;
        for (MeltenoStaListener l : sListeners) {
            l.onIP(ip, countryCode, isDB);
        }
    }

    /** Called back by the native library with the network info. */
    static void onNetworkInfo(String info) {
        for (MeltenoStaListener l : sListeners) {
            l.onNetworkInfo(info);
        }
    }

    public static boolean isTAOn() {
        return AppConfig.isTAOn(AppConfig.sContext, getCountryCode());
    }

    /** The country the IP lookup reported, else the device locale's. */
    static String getCountryCode() {
        String country = sCountryCode;
        return country != null && !country.isEmpty() ? country : Locale.getDefault().getCountry();
    }

    /** Hands the push token to the native library, which keeps it for its upload. */
    public static native void uploadRemotePushToken(String token);

    /** Days (including today) on which the app was started, counted from setContext calls. */
    public static int getAppActiveDays() {
        SharedPreferences sp = prefs();
        return sp == null ? 0 : sp.getInt(KEY_ACTIVE_DAYS, 0);
    }

    static void onAppActive(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(sp.getString(KEY_LAST_ACTIVE_DAY, ""))) {
            sp.edit().putString(KEY_LAST_ACTIVE_DAY, today)
                    .putInt(KEY_ACTIVE_DAYS, sp.getInt(KEY_ACTIVE_DAYS, 0) + 1).apply();
        }
    }

    public static void onAdShow(String json) {
        count("show", json);
    }

    public static void onAdClick(String json) {
        count("click", json);
    }

    /** Counts the house ad's shows or clicks, in total and per promoted package. */
    private static void count(String action, String json) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        String pkg = "";
        try {
            pkg = new JSONObject(json).optString("package", "");
        } catch (Exception e) {
            Log.w(TAG, "MeltenoSta " + action + ": bad json " + json);
        }
        SharedPreferences.Editor editor = sp.edit().putInt("ad_" + action, sp.getInt("ad_" + action, 0) + 1);
        if (!pkg.isEmpty()) {
            editor.putInt("ad_" + action + "_" + pkg, sp.getInt("ad_" + action + "_" + pkg, 0) + 1);
        }
        editor.apply();
    }

    private static SharedPreferences prefs() {
        Context context = AppConfig.sContext;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
