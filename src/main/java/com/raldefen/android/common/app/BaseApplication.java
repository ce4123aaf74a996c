/*
 * Starts the game's Android process by wiring crash reporting, push messaging, Firebase analytics,
 * event tracking, attribution, A/B test reporting and ad, billing and game listeners into shared
 * singletons, and does so only in the app's main process. onCreate sets the order: the common SDK
 * config is built first from the fields given to setData, then Firebase, then event tracking (if
 * the game config enables it), attribution and the remaining SDKs. Some work is deferred to the
 * main handler or a background task, and listeners are registered last. The static sPurchasingSku
 * links a purchase's start callback to its finish and fail callbacks.
 */
package com.raldefen.android.common.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.cocos2d.melteno.template.MyFirebaseMessagingService;
import com.cocos2d.melteno.template.SHNotification;
import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.melteno.analytics.firebase.AnalyticsFirebase;
import com.melteno.analytics.firebase.FirebaseImpl;
import com.melteno.analytics.firebase.FirebaseListener;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Security;
import com.melteno.common.handler.ExceptionHandler;
import com.melteno.common.util.AppUtil;
import com.melteno.common.util.DeviceUtil;
import com.melteno.common.util.StringUtil;
import com.melteno.common.util.Util;
import com.melteno.eventtracking.EventTrackingListener;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;
import com.melteno.sdk.facebook.Impl;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.melteno.unityeventtracking.DGEventTracking;
import com.google.firebase.messaging.RemoteMessage;
import com.zenbevio.melteno.ABTest;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the game activity name, debug flag and version data through setData, and they
 * provide initAttributionSdk.
 */
public abstract class BaseApplication extends Application {
    protected String gameActivityName;
    protected boolean isDebug;
    protected String versionName;
    protected int versionCode;

    /**
     * Must run before super.onCreate reaches initCommonSdk; otherwise the common config receives a
     * null activity name and false for both debug arguments.
     */
    protected void setData(String gameActivityName, boolean isDebug, String versionName, int versionCode) {
        this.gameActivityName = gameActivityName;
        this.isDebug = isDebug;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Secondary processes, such as a service declared with its own process name, get a name
        // that differs from the package name and return here, so SDK setup runs only in the main
        // process; an empty or null name is treated as the main process.
        final String ProcessName = AppUtil.getProcessName(this);
        if (!TextUtils.isEmpty(ProcessName) && !getApplicationInfo().packageName.equals(ProcessName)) {
            AppContext.crashlyticsLog("Application onCreate skip: %s", ProcessName);
            return;
        }
        initCommonSdk();
        initFirebase();
        AppContext.crashlyticsLog("Application onCreate: %s", ProcessName);
        DGLog.i("game-base", "GameBase version : " + "1.6.2.7-migration-appsflyer-event-tracking");
        // The third argument, true, is the value passed for the case where the game config gives
        // no "event_tracking_is_enable" entry; when tracking is off, listeners that call
        // DGEventTracking still run.
        if (AppConfig.getGameFunctionSetting(this, "event_tracking_is_enable", true)) {
            initEventTracking();
        } else {
            DGLog.i("game-base", "event_tracking_is_enable is false");
        }
        // The subclass's initAttributionSdk is not called directly but handed to trackSdk under
        // the name "attribution", as Facebook setup is below.
        DGEventTracking.shared().trackSdk("attribution", this::initAttributionSdk);
        collectSdkVersions();
        // A zero delay still defers refreshData to a later turn of the handler's queue, so it runs
        // after onCreate returns rather than inline.
        AppContext.getInstance().getHandler().postDelayed(this::refreshData, 0);
        // Collecting device data for Crashlytics runs through AppContext.async so it does not
        // block startup.
        AppContext.async(this::collectCrashlyticsCustomData);
        // Throwable is caught so that any failure here, including a missing native library, is
        // only recorded and the rest of onCreate still runs.
        try {
            com.lanvavo.diguogameshow.MeltenoGameShow.setContext(this);
        } catch (Throwable t) {
            AppContext.recordException(t);
        }
        initABTest();
        DGEventTracking.shared().trackSdk("facebook", this::initFacebook);
        addAdListener();
        addBillingListener();
        addGameListener();
        addGameListenerEx();
    }

    /**
     * Each A/B test key and value is reported twice to Firebase: as an event named after the key
     * with a "value" string parameter, and as a user property with the same name and value.
     */
    private void initABTest() {
        ABTest.addListener((key, value) -> {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            UnityFirebase.logEvent(key, bundle);
            UnityFirebase.setUserProperty(key, value);
        });
    }

    private void initFacebook() {
        AppContext.crashlyticsLog("initFacebook...");
        UnityFB facebook = UnityFB.getInstance();
        facebook.setImpl(new Impl());
    }

    private void initCommonSdk() {
        // isDebug fills both boolean arguments of the config constructor.
        com.melteno.common.AppConfig config = new com.melteno.common.AppConfig(this, isDebug, isDebug, gameActivityName);
        // Routes the common SDK's logs, exceptions and custom keys to Crashlytics through
        // UnityFirebase, and echoes each to DGLog only while AppContext reports logging as
        // enabled.
        config.setExceptionHandler(new ExceptionHandler() {
            @Override
            public void log(String msg) {
                UnityFirebase.crashlyticsLog(msg);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.i("game-base", StringUtil.format("Crashlytics log: %s", msg));
                }
            }

            @Override
            public void onException(Throwable throwable) {
                UnityFirebase.recordException(throwable);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.e("game-base", StringUtil.format("exception: %s", throwable.getMessage()));
                }
            }

            @Override
            public void setExceptionCustomKey(String key, String value) {
                UnityFirebase.setCrashlyticsCustomKey(key, value);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d("game-base", StringUtil.format("setExceptionCustomKey %s %s", key, value));
                }
            }

            @Override
            public void setExceptionCustomKeys(Map<String, String> keys) {
                UnityFirebase.setCrashlyticsCustomKeys(keys);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d("game-base", StringUtil.format("setExceptionCustomKeys %s", keys));
                }
            }
        });
        // AppContext is started with this config here; the later isEnableLog and isDebug checks
        // read from the instance set up by this call.
        AppContext.getInstance().onCreate(config);
    }

    private void initFirebase() {
        AppContext.crashlyticsLog("initFirebase...");
        // Listener for Firebase Cloud Messaging: new tokens may be uploaded through MeltenoSta,
        // and incoming messages may be shown as local notifications.
        MyFirebaseMessagingService.addListener(new MyFirebaseMessagingService.Listener() {
            @Override
            public void onNewToken(Context context, String token) {
                AppContext.crashlyticsLog("MyFirebaseMessagingService onNewToken");
                try {
                    // The token is uploaded only after MeltenoGameShow is initialised; earlier
                    // tokens are not kept here.
                    if (MeltenoGameShow.isInited()) {
                        MeltenoSta.uploadRemotePushToken(token);
                    }
                } catch (UnsatisfiedLinkError e) {
                    // native library unavailable
                }
            }

            @Override
            public void onMessageReceived(Context context, RemoteMessage remoteMessage) {
                AppContext.crashlyticsLog("MyFirebaseMessagingService onMessageReceived");
                // Only messages that carry a notification payload are shown; data-only messages
                // produce no notification here. The body is passed before the title, with 0 as the
                // last argument.
                if (remoteMessage.getNotification() != null) {
                    SHNotification.showNotificationRemote(context,
                            remoteMessage.getNotification().getBody(),
                            remoteMessage.getNotification().getTitle(), 0);
                }
            }
        });

        // The listener spreads each new token to Adjust, AppsFlyer and MeltenoGameShow, and adds
        // ad revenue to every tracked event.
        AnalyticsFirebase.getInstance().setListener(new FirebaseListener() {
            @Override
            public void onGetTokenDidComplete(String token) {
                UnityAdjust.setPushToken(AppContext.getContext(), token);
                UnityAppsFlyer.updateUninstallToken(token);
                // The token is passed to MeltenoGameShow even if its native library is missing; the
                // error is only recorded.
                try {
                    MeltenoGameShow.pending("token", token);
                } catch (UnsatisfiedLinkError e1) {
                    AppContext.recordException(e1);
                }
            }

            @Override
            public JSONObject onWillTrackEvent(String event, JSONObject parameters) {
                // A null parameter object is replaced, so even events logged without parameters
                // carry revenue.
                if(parameters == null){
                    parameters = new JSONObject();
                }
                // An existing "revenue" value is kept; for example {"level":3} becomes
                // {"level":3,"revenue":r}, with r taken from UnitySta.getAdRevenue(), while
                // {"revenue":5} is returned unchanged.
                if(!parameters.has("revenue")){
                    try{
                        parameters.put("revenue", UnitySta.getAdRevenue());
                    }catch (JSONException e){
                        DGLog.e("AnalyticsFirebase", " revenue track fail: " + e);
                    }
                }
                return parameters;
            }
        });
        // The log flag is set before init so that init sees it, and UnityFirebase gets its
        // implementation only after AnalyticsFirebase is initialised.
        AnalyticsFirebase.getInstance().setLog(AppContext.getInstance().isEnableLog());
        AnalyticsFirebase.getInstance().init();
        UnityFirebase.setImpl(new FirebaseImpl());
    }

    private void initEventTracking() {
        AppContext.crashlyticsLog("initEventTracking...");
        // Adapter that sends DGEventTracking output to Firebase; clearing and unsetting super
        // properties are only logged as unsupported.
        final EventTrackingListener listener = new EventTrackingListener() {
            @Override
            public void onClearSuperProperty() {
                DGLog.w("game-base", "not support: onClearSuperProperty");
            }

            @Override
            public String platformName() {
                return "firebase";
            }

            @Override
            public void onTrack(String event, JSONObject properties) {
                if (properties == null) {
                    UnityFirebase.logEvent(event, null);
                    return;
                }
                // If the JSON cannot be converted to a Bundle, the event is still logged without
                // parameters rather than dropped.
                try {
                    Bundle bundle = Util.jsonToBundle(properties);
                    UnityFirebase.logEvent(event, bundle);
                } catch (JSONException e) {
                    UnityFirebase.logEvent(event, null);
                }
            }

            @Override
            public void onSetSuperProperty(JSONObject jsonObject) {
                UnityFirebase.setSuperProperty(jsonObject);
            }

            @Override
            public void onUnsetSuperProperty(String[] strProperties) {
                DGLog.w("game-base", "not support: onUnsetSuperProperty");
            }
        };
        // The float rate is truncated by the int cast, so 99.9 becomes 99; when the setting is
        // absent, the default of 100.0 gives 100.
        int candidateSampleRate = (int)AppConfig.getGameFunctionSetting(this,"event_tracking_rate", 100.0f);
        // The platform name "firebase" from the listener is passed alongside the listener itself.
        DGEventTracking.shared().init(this, true, candidateSampleRate, listener.platformName(), listener);
    }

    /**
     * SKU of the purchase in progress: set when a purchase starts and cleared by a matching finish
     * or fail. Being static, it holds one pending SKU at a time, and a new start replaces the
     * previous one.
     */
    private static String sPurchasingSku;
    private void addGameListener() {
        UnityGame.addListener(new UnityGame.Listener() {
            @Override
            public void onGameEvent(String s, String s1) {
                AppContext.crashlyticsLog("onGameEvent %s", s);
            }

            @Override
            public void onUserLevelDidChange(int level) {
                // The user level becomes the Firebase super property "user_level"; a JSON failure
                // is logged under both the ThinkingData and Firebase tags.
                AppContext.crashlyticsLog("onUserLevelDidChange %d", level);
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("user_level", level);
                    UnityFirebase.setSuperProperty(jsonObject);
                } catch (JSONException e) {
                    DGLog.e("AnalyticsThinkingData"," first party onUserLevelDidChange Fail: " + e);
                    DGLog.e("AnalyticsFirebase", " first party onUserLevelDidChange Fail: " + e);
                }
            }

            @Override
            public void onGameAccountDidChange(String s) {
            }

            @Override
            public void onGameLevelDidChange(int level) {
                // The game level is stored the same way, as the super property "cur_level".
                AppContext.crashlyticsLog("onGameLevelDidChange %d", level);
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("cur_level", level);
                    UnityFirebase.setSuperProperty(jsonObject);
                } catch (JSONException e) {
                    DGLog.e("AnalyticsThinkingData"," first party onGameLevelDidChange Fail: " + e);
                    DGLog.e("AnalyticsFirebase", " first party onGameLevelDidChange Fail: " + e);
                }
            }
        });
    }

    private void addGameListenerEx() {
        // Each level callback builds {"level": n} and forwards it to the matching DGEventTracking
        // game-level method; a JSON failure is only logged.
        UnityGame.addListener(new UnityGame.ListenerEx() {
            @Override
            public void onLevelStart(int level) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("level", level);
                    DGEventTracking.shared().trackGameLevelStarted(properties);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelStart: %s", e));
                }
            }

            @Override
            public void onLevelComplete(int level) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("level", level);
                    DGEventTracking.shared().trackGameLevelCompleted(properties);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelComplete: %s", e));
                }
            }

            @Override
            public void onLevelFail(int level) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("level", level);
                    DGEventTracking.shared().trackGameLevelFailed(properties);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelFail: %s", e));
                }
            }

            @Override
            public void onLevelExit(int level) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("level", level);
                    DGEventTracking.shared().trackGameLevelQuit(properties);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelExit: %s", e));
                }
            }
        });
    }

    private void addAdListener() {
        // Of the ad events, only SDK initialisation is tracked, with flow_seq 1 for start and 2
        // for complete so the two stages can be ordered per SDK.
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onSdkInitStart(String sdkName) {
                try {
                    TA.track(TALabel.DEFAULT.toString(), "sdk_init_start", new JSONObject()
                            .put("sdk_name", sdkName)
                            .put("flow_seq", 1));
                } catch (JSONException e) {
                    // A JSON failure crashes the app only in debug builds; release builds skip the
                    // event without any log.
                    if (AppContext.getInstance().isDebug())
                        throw new RuntimeException(e);
                }
            }

            @Override
            public void onSdkInitComplete(String sdkName) {
                try {
                    TA.track(TALabel.DEFAULT.toString(), "sdk_init_complete", new JSONObject()
                            .put("sdk_name", sdkName)
                            .put("flow_seq", 2));
                } catch (JSONException e) {
                    if (AppContext.getInstance().isDebug())
                        throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdStartLoad(DGAdType dgAdType, String s) {

            }

            @Override
            public void onAdLoaded(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdLoadFailed(String s, String s1) {

            }

            @Override
            public void onAdDisplayFailed(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdDisplayed(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdHidden(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdClicked(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onUserRewarded(DGAdInfo dgAdInfo, DGAdReward dgAdReward) {

            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponseFailure(DGAdInfo dgAdInfo) {

            }
        });
    }

    private void addBillingListener() {
        UnityIap.getInstance().addCallback(new UnityIapCallback() {
            @Override
            public void onIapPurchaseDidStart(String s, IUnitySkuDetails iUnitySkuDetails) {
                // Remembers which SKU started, so that later finish and fail callbacks can be
                // matched to it.
                sPurchasingSku = s;
                DGEventTracking.shared().trackIapStarted(null);
            }

            @Override
            public void onIapPurchaseDidFinish(IUnityPurchase iUnityPurchase, IUnitySkuDetails sku) {
                // Success is counted only when SKU details are present and the purchase's SKU
                // equals the pending one. For example, a start for "gem_pack" followed by two
                // finishes for "gem_pack" tracks success once, because the first finish clears the
                // pending SKU and the second no longer matches.
                if (sku == null || !iUnityPurchase.getSku().equals(sPurchasingSku)) {
                    return;
                }
                sPurchasingSku = null;
                DGEventTracking.shared().trackIapSucceed(null);
            }

            @Override
            public void onIapPurchaseDidRevoke(IUnityPurchase iUnityPurchase) {

            }

            @Override
            public void onIapPurchaseDidFail(String s, IUnitySkuDetails iUnitySkuDetails, String s1, UnityBillingError unityBillingError) {
                // A failure is matched on the SKU string alone; a failure for a SKU other than the
                // pending one leaves the pending state unchanged.
                if (!s.equals(sPurchasingSku)) {
                    return;
                }
                sPurchasingSku = null;
                DGEventTracking.shared().trackIapFailed(null);
            }

            @Override
            public void onIapSubscriptionDidUpdate(IUnityPurchase[] iUnityPurchases) {

            }

            @Override
            public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] iUnitySkuDetails) {

            }

            @Override
            public void onIapQuerySkuDetailDidFail(String s) {

            }

            @Override
            public void onIapSetupDidFinish(boolean b) {

            }
        });
    }

    /**
     * Called by onCreate through DGEventTracking.trackSdk under the name "attribution", not
     * directly.
     */
    protected abstract void initAttributionSdk();

    /**
     * Sets Crashlytics keys for the common library version and the installed Google Play services
     * version; when that package is missing, "gms_version" is set to an empty string. Any other
     * exception is ignored, and no keys are set.
     */
    protected void collectSdkVersions() {
        try {
            Map<String, String> versionsMap = new HashMap<>();
            String commonVersion = AppContext.getVersion();
            versionsMap.put("common_version", commonVersion);
            try {
                PackageInfo pi = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                versionsMap.put("gms_version", pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                versionsMap.put("gms_version", "");
            }
            UnityFirebase.setCrashlyticsCustomKeys(versionsMap);
        } catch (Exception e) {

        }
    }

    /**
     * Publishes the app's daily open count as a ThinkingData super property on the default
     * instance; it is posted from onCreate, and subclasses may override it.
     */
    protected void refreshData() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("daily_open_times", UnitySta.getAppOpenTimesDaily());
            ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(properties);
        } catch (JSONException e) {
            // ignore exception
        }
    }

    /**
     * Gathers debug flag, CPU architecture, emulator status, signing certificate SHA-1,
     * attribution network and RAM figures, and sets them as Crashlytics keys in a single call at
     * the end.
     */
    private void collectCrashlyticsCustomData() {
        try {
            Map<String, String> infoMap = new HashMap<>();

            infoMap.put("is_debug", AppContext.getInstance().isDebug() ? "true" : "false");

            // Architecture and fingerprint are added only when non-null, so those keys may be
            // absent.
            String arch = System.getProperty("os.arch");
            if (arch != null) {
                infoMap.put("cpu_arch", arch);
            }

            infoMap.put("device_type", DeviceUtil.isEmulator() ? "emulator" : "device");

            String fingerprint = Security.getCertificateSHA1();
            if (fingerprint != null) {
                infoMap.put("fingerprint", fingerprint);
            }

            // Adjust is preferred when its implementation is set, and AppsFlyer is used otherwise;
            // the key is omitted when neither is set or the result is empty.
            String attr_network = null;
            if (UnityAdjust.getInstance().getImpl() != null) {
                attr_network = UnityAdjust.adjustGetAttrNetwork();
            } else if (UnityAppsFlyer.getImpl() != null) {
                attr_network = UnityAppsFlyer.getAttrNetwork();
            }
            if (!TextUtils.isEmpty(attr_network)) {
                infoMap.put("attr_network", attr_network);
            }

            // Index 0 is stored as free RAM and index 1 as total, each as Java's double text; for
            // example, 2048 becomes "2048.0".
            double[] ram = DeviceUtil.getRAM(this);
            infoMap.put("ram_free", String.valueOf(ram[0]));
            infoMap.put("ram_total", String.valueOf(ram[1]));

            UnityFirebase.setCrashlyticsCustomKeys(infoMap);
        } catch (Exception e) {
            // Because the keys are sent only after every value is gathered, any exception along
            // the way means none of them are set; the exception is recorded instead.
            AppContext.recordException(e);
        }
    }
}
