/*
 * Connects the GlobalTrack SDK to the app's attribution and analytics services. init configures
 * GlobalTrack, then registers a callback that sends each event batch to Adjust, Firebase,
 * AppsFlyer and Facebook according to each item's platform list, and after that passes the batch
 * on to listeners added through addEventListener. init also registers onAdRevenue with the ad
 * mediation manager, so each reported ad revenue is fed back into GlobalTrack's core. The static
 * sInitialized flag gates both init and onAdRevenue.
 */
package com.melteno.helper;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.global.model.config.GlobalTrackConfig;
import com.melteno.common.util.Util;
import com.melteno.data.taichi.datastore.model.TaichiEventItem;
import com.melteno.domain.globaltrack.GlobalTrack;
import com.melteno.domain.globaltrack.listener.TaichiEventListener;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.zenbevio.melteno.UnityAdjust;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaichiHelper {

    private static String TAG = "TaichiHelper";
    private static final Event<TaichiEventListener> event = new Event<>();
    private static Boolean sInitialized = false;

    public static boolean isInitialized() {
        return sInitialized;
    }
    public static void init(Application application, String appKey, long timeoutDuration) {

        if (isInitialized()) {
            return;
        }
        // The flag is set before any SDK work, so a repeated call returns early even if this first
        // call later throws, and init is never retried.
        sInitialized = true;
        boolean isDebug = AppContext.getInstance().isDebug();
        boolean enableLog = AppContext.getInstance().isEnableLog();
        GlobalTrackConfig config = new GlobalTrackConfig(appKey, isDebug, true);
        GlobalTrack.INSTANCE.init(application, config, timeoutDuration);
        UnityFirebase.setCrashlyticsCustomKey("sdk_GlobalTrackHub_version", GlobalTrack.INSTANCE.getVersion());
        if (enableLog) {
            DGLog.d(TAG, String.format("init: version=%s, GlobalTrackHub version=%s", "1.1.3.0", GlobalTrack.INSTANCE.getVersion()));
        }
        // Listeners are attached only after GlobalTrack.init and only on the first call, so each
        // callback is registered once.
        setGlobalTrackListener();
        addAdListener();
    }

    public static void addEventListener(TaichiEventListener listener) {
        event.addListener(listener);
    }

    public static void removeEventListener(TaichiEventListener listener) {
        event.removeListener(listener);
    }

    private static void setGlobalTrackListener() {
        GlobalTrack.INSTANCE.setTaichiEventListener(new TaichiEventListener() {
            @Override
            public void onSuccess(List<TaichiEventItem> list) {
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d(TAG, "taichi event :" + list.toString());
                    DGLog.d(TAG, "taichi event :" + list.size());
                }

                int size = list.size();
                for (int i = 0; i < size; i++) {
                    TaichiEventItem item = list.get(i);

                    // Adjust is tried for every item regardless of its platform list; its own
                    // catch keeps a failure there from stopping the remaining platforms and items.
                    adjustGlobalTrack(item);

                    // The same USD bundle carrying the item's value goes to both Firebase and
                    // AppsFlyer; Facebook receives only the event name.
                    Bundle bundle = new Bundle();
                    bundle.putString("currency", "USD");
                    bundle.putDouble("value", item.getValue());

                    List<String> platform = item.getPlatform();

                    // A null or empty platform list means Firebase only; otherwise each named
                    // platform is sent separately, so ["appsflyer", "facebook"] reaches AppsFlyer
                    // and Facebook but not Firebase.
                    if (platform == null) {
                        firebaseTrack(item.getEvent_name(), bundle);
                    } else {
                        if (platform.contains("firebase") || platform.isEmpty()) {
                            firebaseTrack(item.getEvent_name(), bundle);
                        }
                        if (platform.contains("appsflyer")) {
                            appsFlyerTrack(item.getEvent_name(), bundle);
                        }
                        if (platform.contains("facebook")) {
                            facebookTrack(item.getEvent_name());
                        }
                    }
                }

                // External listeners get the full batch only after every item has been dispatched.
                event.notifyListeners(listener -> listener.onSuccess(list));
            }

            @Override
            public void onError(Throwable e) {
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.e(TAG, "onError：" + e.toString());
                }

                // Notify listeners of the error
                event.notifyListeners(listener -> listener.onError(e));
            }
        });
    }

    private static void addAdListener() {
        DGAdMediationManager.INSTANCE.addAdRevenueListener(TaichiHelper::onAdRevenue);
    }

    /**
     * Public, so it can also be called directly; revenue reported before init is dropped.
     */
    public static void onAdRevenue(DGAdInfo adInfo) {
        if (!isInitialized()) return;
        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, String.format("onAdRevenue: network=%s type=%s revenue=%f", adInfo.getNetworkName(), adInfo.getAdType(), adInfo.getRevenue()));
        }
        GlobalTrack.INSTANCE.getTaichiCore().updateRevenue(adInfo.getRevenue());
    }

    private static void adjustGlobalTrack(TaichiEventItem item) {
        try {
            String adjustToken = item.getAdjust_token();
            if (!TextUtils.isEmpty(adjustToken)) {
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d(TAG, "send taichi events to adjust with the token:" + adjustToken);

                }
                UnityAdjust.adjustTrackEvent(adjustToken);
            }
        } catch (Exception e) {
            AppContext.recordException(e);
        }
    }

    private static void facebookTrack(String eventName) {

        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, "send events to facebook:" + eventName);
        }

        UnityFB.logEvent(eventName, null);

    }

    private static void firebaseTrack(String eventName, Bundle bundle) {

        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, "send events to firebase:" + eventName);
        }

        UnityFirebase.logEvent(eventName, bundle);

    }

    private static void appsFlyerTrack(String eventName, Bundle bundle) {
        // If the bundle cannot be converted, the error is logged and the event is still sent by
        // name with a null value.
        JSONObject eventValue = null;
        try {
            eventValue = Util.bundleToJson(bundle);
        } catch (JSONException e) {
            DGLog.e(TAG, "appsFlyerTrack " + e.getMessage());
        }

        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, "send events to appsFlyer:" + eventName);

        }
        UnityAppsFlyer.logEvent(eventName, eventValue != null ? eventValue.toString() : null);
    }
}
