package com.ixnotia.android.unity;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.UnityFirebase;
import com.cocos2d.melteno.template.Utils;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.melteno.analytics.firebase.AnalyticsFirebase;
import com.melteno.analytics.firebase.FirebaseImpl;
import com.melteno.analytics.firebase.FirebaseListener;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataConfig;
import com.melteno.analytics.thinkingdata.ThinkingDataImpl;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.handler.ExceptionHandler;
import com.melteno.common.util.AppUtil;
import com.melteno.common.util.Util;
import com.melteno.sdk.TA;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.android.ToolKitHelper;
import com.raldefen.android.common.support.ADSupport;
import com.zenbevio.melteno.UnityActivityLifecycleCallbacks;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;
import com.melteno.common.UserPrefs;
import com.zenbevio.melteno.iap.IUnityPurchase;
import com.zenbevio.melteno.iap.IUnitySkuDetails;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalApplication extends Application implements UnitySta.Listener {
    // mark pending ta purchase pay amount
    static String sPurchasingSku;

    protected static final String Adjust_App_SecretId = "Adjust_App_SecretId";
    protected static final String Adjust_App_SecretInfo1 = "Adjust_App_SecretInfo1";
    protected static final String Adjust_App_SecretInfo2 = "Adjust_App_SecretInfo2";
    protected static final String Adjust_App_SecretInfo3 = "Adjust_App_SecretInfo3";
    protected static final String Adjust_App_SecretInfo4 = "Adjust_App_SecretInfo4";
    protected static final String Adjust_App_Token = "Adjust_App_Token";
    public static final String THINKING_DATA_APP_ID = "com.melteno.thinkingdata.appid";
    public static final String THINKING_DATA_SERVER_URL = "com.melteno.thinkingdata.url";
    public static final String THINKING_BUNDLE_ID = "com.melteno.thinkingdata.bundleid";
    public static final String THINKING_DATA_FIRST_PARTY_APP_ID = "com.melteno.thinkingdata.firstparty.appid";
    static String sPurchasingTransactionId;

    @Override
    public void onCreate() {
        // 只初始化主进程
        super.onCreate();

        String processName = AppUtil.getProcessName(this);
        // onCreate runs once in every process of the app. Only the process named after the package
        // continues, and an empty process name is treated as the main process.
        if (!TextUtils.isEmpty(processName) && !getApplicationInfo().packageName.equals(processName)) {
            // 防止主进程和辅进程同时执行
            return;
        }
        // The order matters: later steps read AppContext.getInstance() and
        // AppContext.getContext(), so the common SDK must be set up first.
        initCommonSdk();
        initFirebase();
        // The TA isOn callback reads Utils.getContext(), so the context is set before
        // initDefaultTA.
        Utils.setContext(this);
        UnitySta.setListener(this);
        UnitySta.onAppOpen();
        // TA runs after UnitySta.onAppOpen because its config reads the daily app open count. It
        // also comes before initAdjust, which reads TA.getDistinctId().
        initDefaultTA();
        initAdjust();
        initGameListener();
    }

    private void initCommonSdk() {
        // 游戏主Activity的类名
        String splashName = UnityPlayerActivity.class.getName();

        AppConfig config = new AppConfig(this, false, false, splashName);
        config.setExceptionHandler(new ExceptionHandler() {
            @Override
            public void setExceptionCustomKeys(Map<String, String> params) {
                UnityFirebase.setCrashlyticsCustomKeys(params);
            }

            @Override
            public void setExceptionCustomKey(String attr, String value) {
                com.melteno.common.Log.d("setExceptionCustomKey %s %s", attr, value);
                UnityFirebase.setCrashlyticsCustomKey(attr, value);
            }

            @Override
            public void onException(Throwable throwable) {
                UnityFirebase.recordException(throwable);
            }

            @Override
            public void log(String message) {
                UnityFirebase.crashlyticsLog(message);
                // Crashlytics always gets the message; logcat gets it only when logging is
                // enabled.
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d("crashlyticsLog", message);
                }
            }
        });
        AppContext.getInstance().onCreate(config);
    }

    // thinking data start
    private void initDefaultTA() {
        ThinkingDataConfig config = new ThinkingDataConfig();
        config.setAppId(Util.getMetaData(THINKING_DATA_APP_ID))
                .setServerUrl(Util.getMetaData(THINKING_DATA_SERVER_URL))
                .setBundleId(Util.getMetaData(THINKING_BUNDLE_ID))
                .setAppOpenTime(UnitySta.getAppOpenTimesDaily())
                .setCountryCode(UnitySta.getCountryCode())
                .setRate(com.lanvavo.diguogameshow.AppConfig.getTARate(AppContext.getContext()));
        // Log and debug flags are applied before init so that they cover the init itself.
        ThinkingData.sharedInstance(TALabel.DEFAULT).setLog(AppContext.getInstance().isEnableLog());
        ThinkingData.sharedInstance(TALabel.DEFAULT).setDebug(AppContext.getInstance().isDebug());
        ThinkingData.sharedInstance(TALabel.DEFAULT).init(config, new ThinkingDataListener() {
            @Override
            public boolean isOn() {
                // Switch order: remote config once the game show is initialized, then a
                // country-based rule, and tracking stays on when the country is still unknown.
                if (MeltenoGameShow.isInited()) {
                    return MeltenoSta.isTAOn();
                }
                String countryCode = UnitySta.getCountryCode();
                if (!TextUtils.isEmpty(countryCode)) {
                    return com.lanvavo.diguogameshow.AppConfig.isTAOn(Utils.getContext(), countryCode);
                }
                return true;
            }

            @Override
            public void onLoggedIn(String loginId) {
                UnityAdjust.addSessionCallbackParameter("ta_account_id", loginId);
            }

            @Override
            public void onLoggedOut() {
                UnityAdjust.removeSessionCallbackParameter("ta_account_id");
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                // Never returns null, so a missing properties object becomes an empty one.
                return properties == null ? new JSONObject() : properties;
            }
        });

        TA.setImpl(new ThinkingDataImpl());
    }
    // thinking data end

    // firebase start
    private void initFirebase() {
        AnalyticsFirebase.getInstance().setListener(new FirebaseListener() {
            @Override
            public void onGetTokenDidComplete(String token) {
                Adjust.setPushToken(token, AppContext.getContext());
                // Only link errors are caught here; the Adjust push token above is already set
                // when they occur.
                try {
                    MeltenoGameShow.pending("token", token);
                    if (DDJni.isTestOn("")) {
                        Log.e("GlobalApplication", "AnalyticsFirebase onComplete: " + token);
                    }
                } catch (UnsatisfiedLinkError throwable) {
                    Log.e("GlobalApplication", "onCreate fail: " + throwable);
                }
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                if (properties == null) {
                    properties = new JSONObject();
                }
                // A revenue value the caller supplied is kept; otherwise the current ad revenue is
                // written into the same object.
                if (!properties.has("revenue")) {
                    try {
                        properties.put("revenue", UnitySta.getAdRevenue());
                    } catch (JSONException e) {
                        Log.e("AnalyticsFirebase", " revenue track fail: " + e);
                    }
                }
                return properties;
            }
        });
        AnalyticsFirebase.getInstance().setLog(AppContext.getInstance().isEnableLog());
        AnalyticsFirebase.getInstance().init();
        UnityFirebase.setImpl(new FirebaseImpl());
    }
    // firebase end

    // start adjust
    private void initAdjust() {
        String token = DGAdUtils.getMetaData(this, Adjust_App_Token);
        // With no token in meta-data, Adjust is skipped entirely, along with its lifecycle
        // callbacks and the ta_distinct_id parameter.
        if (token != null && !token.isEmpty()) {
            AdjustConfig config = new AdjustConfig(this, token,  AdjustConfig.ENVIRONMENT_PRODUCTION);
            long secretId = -1;
            long secretInfo1 = -1;
            long secretInfo2 = -1;
            long secretInfo3 = -1;
            long secretInfo4 = -1;

            secretId = DGAdUtils.getMetaDataLong(this, Adjust_App_SecretId , -1L);
            // -1 stands for an absent meta-data value. The app secret is set only when all five
            // values are present, and a partial set is ignored.
            if (-1L != secretId) {
                secretInfo1 = DGAdUtils.getMetaDataLong(this, Adjust_App_SecretInfo1 , -1L);
                secretInfo2 = DGAdUtils.getMetaDataLong(this, Adjust_App_SecretInfo2 , -1L);
                secretInfo3 = DGAdUtils.getMetaDataLong(this, Adjust_App_SecretInfo3 , -1L);
                secretInfo4 = DGAdUtils.getMetaDataLong(this, Adjust_App_SecretInfo4 , -1L);
                if (-1L != secretInfo1 && -1L != secretInfo2 && -1L != secretInfo3 && -1L != secretInfo4) {
                    config.setAppSecret(secretId, secretInfo1, secretInfo2, secretInfo3, secretInfo4);
                }
            }

            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                    UnityFirebase.setAttribution(adjustAttribution.adid, adjustAttribution.network, adjustAttribution.campaign, adjustAttribution.adgroup, adjustAttribution.creative, adjustAttribution.trackerName, adjustAttribution.clickLabel);
                    MeltenoGameShow.pending("network", adjustAttribution.network);
                    try {
                        JSONObject root = new JSONObject();
                        root.put("key", "attribution");
                        root.put("data", UnityAdjust.attrToJson(adjustAttribution));
                        UnityMessenger.onDataDidChange(root.toString());
                    } catch (JSONException e) {
                    }
                    TA.setAttribution(TALabel.DEFAULT.toString(), adjustAttribution.adid, adjustAttribution.network, adjustAttribution.campaign, adjustAttribution.adgroup, adjustAttribution.creative, adjustAttribution.trackerName, adjustAttribution.clickLabel);
                    // Firebase, TA and the Unity message are always updated; only the interstitial
                    // handling needs the game show to be initialized.
                    if (!MeltenoGameShow.isInited()) {
                        return;
                    }
                    if (com.lanvavo.diguogameshow.AppConfig.getIsLocalCBInterstititial() && DGAdUtils.getMetaDataBoolean(GlobalApplication.this, "com.melteno.dcb.interstitial.on")) {
                        // Non-organic users get an interstitial cached. Organic users get one only
                        // when the "Non-Organic" test switch is on; otherwise interstitials are
                        // disabled.
                        if (!UnityAdjust.isOrganic(adjustAttribution)) {
                            MeltenoGameShow.cacheInterstitial();
                        } else if (DDJni.isTestOn("Non-Organic")) {
                            MeltenoGameShow.cacheInterstitial();
                        } else {
                            MeltenoGameShow.setInterstitialEnable(false);
                        }
                    }
                }
            });
            UnityAdjust.onCreate(this, config);
            // UnityAdjust.onCreate must run first so the session parameter is added to a created
            // instance.
            String distinctId = TA.getDistinctId();
            if (!TextUtils.isEmpty(distinctId)) {
                UnityAdjust.addSessionCallbackParameter("ta_distinct_id", distinctId);
            }
            registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    Adjust.onResume();
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Adjust.onPause();
                }
            });
        }
    }
    // end adjust

    private void initGameListener() {
        UnityGame.setListener(new UnityGame.Listener() {
            @Override
            public void onGameEvent(String eventName) {
                if (DDJni.isTestOn("")) {
                    Log.d("ToolKit", "onGameEvent state=" + eventName);
                }
            }

            @Override
            public void onGameLevelDidChange(int level) {
                try {
                    // Throwable is caught so that a failure here still lets ToolKitHelper hear
                    // about the level change.
                    triggerDrLevel(level);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (DDJni.isTestOn("")) {
                    Log.d("ToolKit", "onGameEvent onGameLevelDidChange=" + level);
                }
                ToolKitHelper.onGameLevelDidChange(level);
            }

            @Override
            public void onUserLevelDidChange(int level) {
                if (DDJni.isTestOn("")) {
                    Log.d("ToolKit", "onGameEvent onUserLevelDidChange=" + level);
                }
                ToolKitHelper.onUserLevelDidChange(level);
            }
        });
    }

    /**
     * One paid impression goes to Adjust, Firebase and the toolkit. The mediation label is "max"
     * or "self".
     */
    private static void onAdRevenue(ADSupport.AdInfo info) {
        UnityAdjust.onEventAdRevenue(info);
        UnityAdjust.trackAdRevenue(info);
        UnityFirebase.logAdImpressionEvent(info.getPrice(), info.getCurrency(),
                info.getPlatform(),info.getAdType(), info.getNetworkPlacementId(), info.isMaxMediation() ? "max" : "self", null);
        // for toolkit-helper
        ToolKitHelper.onAdRevenue(info);
    }

    @Override
    public void onAdImpression(ADSupport.AdInfo info, String successPlacement) {
        // Only full-screen ads are reported to TA as impressions.
        if (info.isFullScreenAd()) {
            TA.trackAdImpression(TALabel.DEFAULT.toString(),
                    info.getTransactionId(), info.getUnitId(), info.getAdType(),
                    info.getPlatform(), info.getNetworkPlacementId(), successPlacement);
        }
    }

    @Override
    public void onAdRewarded(ADSupport.AdInfo info, String successPlacement) {

    }

    @Override
    public void onRevenuePaid(ADSupport.AdInfo info) {
        onAdRevenue(info);
    }

    @Override
    public void onAdDidClick(ADSupport.AdInfo info, String successPlacement) {
        ToolKitHelper.onAdDidClick(info);
    }

    @Override
    public void onAdDidDismiss(ADSupport.AdInfo info, String successPlacement) {
        // playing_ad_id is cleared only for full-screen ads, matching the impression rule above.
        if (info.isFullScreenAd()) {
            TA.unsetSuperProperty("playing_ad_id");
        }
    }

    @Override
    public void onIapStartPurchase(String sku, IUnitySkuDetails details) {
        // Only one pending purchase is tracked in static state; starting a new one overwrites the
        // previous sku and transaction id.
        sPurchasingSku = sku;
        // The transaction id is a random UUID joined to the sku, e.g. "<uuid>-coins_100". It is
        // shared by the recharge, success and fail events.
        sPurchasingTransactionId = UUID.randomUUID().toString() + "-" +sku;
        if (TA.isOn(TALabel.DEFAULT.toString())) {
            JSONObject properties = new JSONObject();
            boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
            try {
                properties.put("pay_reason", sku);
                properties.put("is_first_pay", isFirstPay);
                if (sPurchasingTransactionId != null) {
                    properties.put("transaction_id", sPurchasingTransactionId);
                }
                if (details != null) {
                    // 转换为double
                    double price_amount = new BigDecimal(details.getPriceAmountMicros()).divide(new BigDecimal(1000000)).doubleValue();
                    properties.put("pay_type", details.getPriceCurrencyCode());
                    properties.put("pay_amount", price_amount);
                }
            } catch (JSONException ignored) {
            }
            TA.track(TALabel.DEFAULT.toString(),"recharge", properties);
        }
    }

    @Override
    public void onIapPurchased(IUnityPurchase unityPurchase, IUnitySkuDetails details) {
        if (unityPurchase != null && details != null) {
            // 转换为double
            double price_amount = new BigDecimal(details.getPriceAmountMicros()).divide(new BigDecimal(1000000)).doubleValue();
            UnityAdjust.onEventIapRevenue(price_amount, details.getPriceCurrencyCode(), unityPurchase.getOrderId());
            // is_first_pay is read before it is cleared, so the first purchase reports true. The
            // flag is cleared even when the sku does not match the pending one.
            boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
            if (isFirstPay) {
                UserPrefs.setBoolForKey("is_first_pay", false);
            }
            // recharge_success fires only for the sku started by onIapStartPurchase, and clearing
            // it stops a repeat callback from firing again.
            if (unityPurchase.getSku().equals(sPurchasingSku)) {
                sPurchasingSku = null;
                if (TA.isOn(TALabel.DEFAULT.toString())) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("pay_reason", unityPurchase.getSku());
                        properties.put("is_first_pay", isFirstPay);
                        properties.put("pay_type", details.getPriceCurrencyCode());
                        properties.put("pay_amount", price_amount);
                        if (sPurchasingTransactionId != null) {
                            properties.put("transaction_id", sPurchasingTransactionId);
                        }
                    } catch (JSONException ignored) {
                    }
                    TA.track(TALabel.DEFAULT.toString(),"recharge_success", properties);

                    JSONObject data = new JSONObject();
                    try {
                        // userAdd accumulates, so total_revenue grows by each matched purchase
                        // amount.
                        data.put("total_revenue", price_amount);
                    } catch (JSONException ignored) {
                    }
                    TA.userAdd(TALabel.DEFAULT.toString(),data);
                }
            }
        }
    }

    @Override
    public void onIabPurchaseFailed(String sku, IUnitySkuDetails details, String reason) {
        // sku must not be null. Only a failure of the pending sku is reported, and it clears the
        // pending state.
        if (sku.equals(sPurchasingSku)) {
            sPurchasingSku = null;
            if (TA.isOn(TALabel.DEFAULT.toString())) {
                JSONObject properties = new JSONObject();
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay",true);
                try {
                    properties.put("pay_reason", sku);
                    properties.put("is_first_pay", isFirstPay);
                    if (sPurchasingTransactionId != null) {
                        properties.put("transaction_id", sPurchasingTransactionId);
                    }
                    if (details != null) {
                        // 转换为double
                        double price_amount = new BigDecimal(details.getPriceAmountMicros()).divide(new BigDecimal(1000000)).doubleValue();
                        properties.put("pay_type", details.getPriceCurrencyCode());
                        properties.put("pay_amount", price_amount);
                    }
                } catch (JSONException ignored) {
                }
                TA.track(TALabel.DEFAULT.toString(),"recharge_fail", properties);
            }
        }
    }

    /**
     * Fires only on a new highest level. For example, with 5 stored, level 6 tracks and stores 6,
     * while replaying level 4 does nothing.
     */
    private static void triggerDrLevel(int level) throws JSONException {
        int lastLevel = UserPrefs.getIntegerForKey("level_complete", 0);
        if (level > lastLevel) {
            JSONObject customData = new JSONObject();
            customData.put("level_complete", String.valueOf(level));
            UnityAdjust.trackWithPartnerParameters("2tes66", customData);
            // The level is stored only after tracking, so a JSON failure above leaves the stored
            // level unchanged and the next call retries.
            UserPrefs.setIntegerForKey("level_complete", level);
        }
    }
}
