package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvavo.diguogameshow.anr.AnrHelper;
import com.lanvavo.diguogameshow.anr.AnrData;
import com.lanvavo.diguogameshow.anr.AnrListener;
import com.lanvavo.diguogameshow.anr.AnrManager;
import com.melteno.baselink.monitor.MonitorManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Java face of the game show library (libdiguogameshow): its context, the game activity whose
 * layout holds the house banner and native ad, house-ad clicks and shows, pending values for the
 * library, the house interstitial switches and the ANR monitor.
 */
public class MeltenoGameShow {
    private static final String TAG = "fungame";

    private static volatile boolean sInited;
    private static Context sContext;
    private static Activity sLayoutActivity;
    private static AnrManager sAnrManager;
    private static boolean sAnrStarted;

    static {
        try {
            System.loadLibrary("diguogameshow");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library 'diguogameshow'", e);
        }
    }

    private static native void nativeSetContext(String filesDir, String deviceId);

    /** Hands a value (push token, attribution network...) to the library for its next upload. */
    public static native void pending(String key, String value);

    public static native void cacheInterstitial();

    public static native void setInterstitialEnable(boolean enable);

    /** Called again with the same context, it only refreshes the library's state. */
    public static synchronized void setContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sContext = app;
        AppConfig.sContext = app;
        MeltenoSta.onAppActive(app);
        CloudClient.setListener(MeltenoGameShowResponder.CLOUD_LISTENER);
        nativeSetContext(app.getFilesDir().getAbsolutePath(), getDeviceId(app));
        sInited = true;
    }

    public static boolean isInited() {
        return sInited;
    }

    private static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            android.content.SharedPreferences sp = context.getSharedPreferences(MeltenoSta.PREFS, Context.MODE_PRIVATE);
            id = sp.getString("device_id", "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /**
     * The game activity (Unity's current activity). The first time an activity is seen, a
     * full-screen layout is laid over its content and handed to FGBannerShower and FGNativeHelper.
     */
    public static Activity getMainActivity() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity != null && activity != sLayoutActivity) {
            sLayoutActivity = activity;
            Runnable attach = new Runnable() {
                @Override
                public void run() {
                    RelativeLayout layout = new RelativeLayout(activity);
                    activity.addContentView(layout, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    FGBannerShower.setAdParentLayout(layout);
                    FGNativeHelper.setAdParentLayout(layout);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                attach.run();
            } else {
                activity.runOnUiThread(attach);
            }
        }
        return activity;
    }

    /** A banner tap: counted, reported to the game through the library, and the store opened. */
    public static void setBannerIsClicked() {
        FGAppBannerItem item = FGBannerView.getInstance(getMainActivity()).getItem();
        if (item == null || !item.isValid()) {
            return;
        }
        MeltenoSta.onAdClick(item.rawJson);
        FGBannerShower.onClick(item);
        openStore(item.storeURL);
    }

    public static void setNativeIsPresented(int tag, String appPackage, String storeURL, String token) {
        MeltenoSta.onAdShow(adJson(tag, appPackage, storeURL, token));
    }

    public static void setNativeIsClicked(int tag, String appPackage, String storeURL, String token) {
        MeltenoSta.onAdClick(adJson(tag, appPackage, storeURL, token));
        openStore(storeURL);
    }

    public static boolean hasNative() {
        FGAppNativeItem item = FGAppNativeItem.getItem();
        return item != null && !item.isEmpty();
    }

    /**
     * Starts the ANR monitor once (through AnrHelper) and returns it; null when it is off. An ANR
     * it detects or collects later (the previous run's exit info comes in the background) is
     * stored, and BaseLink then uploads the pending records.
     */
    public static synchronized AnrManager getAnrManager() {
        if (!sAnrStarted && sContext != null) {
            sAnrStarted = true;
            sAnrManager = AnrHelper.initializeAndStart(sContext, new AnrListener() {
                @Override
                public void onAnrDetected(AnrData anrData) {
                    MonitorManager.syncPendingAnrRecords();
                }
            });
        }
        return sAnrManager;
    }

    private static String adJson(int tag, String appPackage, String storeURL, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("c_tag", tag).put("package", appPackage).put("store_url", storeURL).put("token", token);
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    private static void openStore(String storeURL) {
        Activity activity = getMainActivity();
        if (activity == null || TextUtils.isEmpty(storeURL)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + storeURL);
        }
    }
}
