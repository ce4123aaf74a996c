/*
 * Sets up the app's analytics, attribution, ads, billing and game hooks when the process starts.
 * onCreate first passes the splash activity and package version to setData, then runs the base
 * initialisation, which calls initAttributionSdk. After that it wires the remaining SDKs only in
 * the main process. When Adjust reports attribution, the result goes to Firebase, TA, the game
 * show module and the game as JSON, and it decides whether interstitials are cached. Game level
 * changes send a one-time Adjust event for each new highest level, with that level stored in
 * UserPrefs.
 */
package com.ixnotia.android.unity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.UnityFirebase;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.appsflyer.DGAFSetting;
import com.melteno.appsflyer.DGAppsFlyer;
import com.melteno.appsflyer.UnityAppsFlyerImpl;
import com.melteno.billing.UnityIap;
import com.melteno.common.util.AppUtil;
import com.melteno.common.util.Util;
import com.melteno.engage.growth.domain.Growth;
import com.melteno.engage.te.domain.TeManager;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.google_ad_manager.DGAdUnityListener;
import com.melteno.helper.TaichiHelper;
import com.melteno.helper.ToolKitHelper;
import com.melteno.helper.ta.TAHelper;
import com.raldefen.android.common.app.BaseApplication;
import com.melteno.sdk.TA;
import com.fenrezo.UnityMessenger;
import com.melteno.strategy.inhouse.util.DGAdUtils;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.zenbevio.melteno.UnityActivityLifecycleCallbacks;
import com.zenbevio.melteno.FirebaseRemoteConfigImpl;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.RemoteConfig;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;
import com.melteno.common.UserPrefs;


import org.json.JSONException;
import org.json.JSONObject;

public class GlobalApplication extends BaseApplication {
    /**
     * Manifest metadata key names read in initAttributionSdk; the five secret parts are longs, and
     * -1 means absent.
     */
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
    /**
     * Metadata key for the app key passed to TaichiHelper.
     */
    public static final String GLOBAL_TRACK_APP_KEY = "com.melteno.globaltrack.appkey";
    /**
     * Metadata key for the dev key passed into DGAFSetting.
     */
    public static final String APPSFLYER_DEV_KEY = "com.melteno.appsflyer.dev_key";

    @Override
    public void onCreate() {
        // 游戏主Activity的类名
        String splashName = UnityPlayerActivity.class.getName();
        // If the package lookup fails, an empty PackageInfo is used, so setData gets a null
        // versionName and a versionCode of 0 instead of the app crashing.
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = new PackageInfo();
        }
        // Runs before super.onCreate, so the values are in place before the base class runs its
        // setup, including initAttributionSdk.
        setData(splashName, false, info.versionName, info.versionCode);
        // 只初始化主进程; BaseApplication sets up the common SDK, Firebase and event tracking first.
        super.onCreate();

        // super.onCreate has already run here, so secondary processes still get the base setup and
        // only skip the wiring below.
        String processName = AppUtil.getProcessName(this);
        // An empty or null process name counts as the main process, so setup goes ahead when the
        // name can't be read.
        if (!TextUtils.isEmpty(processName) && !getApplicationInfo().packageName.equals(processName)) {
            // 防止主进程和辅进程同时执行
            return;
        }
        // The game hears ad events, permission results and remote config fetches.
        DGAdMediationManager.INSTANCE.addAdManagerListener(DGAdUnityListener.INSTANCE);
        // The same listener object gets both ad-manager and ad-revenue callbacks.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(DGAdUnityListener.INSTANCE);
        Permissions.addListener(UnityMessenger::onRequestPermissionsResult);
        RemoteConfig.setImpl(new FirebaseRemoteConfigImpl());
        // Billing is set up once, at launch; the game hears onIabSetupFinished.
        UnityIap.setup(this);
        // Ad revenue is counted, and the country the IP lookup reports is kept.
        UnitySta.setAdRevenueEnabled(true);
        // Only onIP matters, and it overwrites the stored country code each time; network info is
        // ignored. ToolKitHelper below reads the country code at startup, so it sees whatever was
        // stored before this fires.
        MeltenoSta.addListener(new MeltenoStaListener() {
            @Override
            public void onIP(String ip, String countryCode, boolean isDB) {
                UnitySta.setCountryCode(countryCode);
            }

            @Override
            public void onNetworkInfo(String info) {
            }
        });
        // AppsFlyer is set up with the app; the game gives it its consent and customer user id,
        // which starts its tracking. It is set up before Growth,
        // whose first-open app_open1 goes to AppsFlyer.
        DGAppsFlyer.shared().setEnable(true);
        // The dev key comes from manifest metadata; the other setting fields are left false or
        // null.
        DGAppsFlyer.shared().init(this, new DGAFSetting(Util.getMetaData(APPSFLYER_DEV_KEY), false, null, null, null));
        UnityAppsFlyer.setImpl(new UnityAppsFlyerImpl());
        // Growth reads UnitySta's first-open state, so it starts after initAttributionSdk.
        Growth.INSTANCE.init(versionName, versionCode);
        TeManager.init(versionName);
        // Statistics (ToolKit) and revenue events (GlobalTrack) count from the app's first open.
        ToolKitHelper.init(this, UnitySta.getCountryCode(), UnitySta.getAppActivateTime());
        // The app key comes from manifest metadata; 10000L is passed through as given.
        TaichiHelper.init(this, Util.getMetaData(GLOBAL_TRACK_APP_KEY), 10000L);
        initGameListener();
    }

    // start adjust
    @Override
    protected void initAttributionSdk() {
        // Runs inside BaseApplication.onCreate. UnitySta.onAppOpen comes first: TA's config reads
        // the daily app open count, and Adjust below reads TA.getDistinctId().
        UnitySta.onAppOpen(versionName, versionCode);
        // TA starts after the app open is counted and before Adjust, because the Adjust block
        // reads TA.getDistinctId().
        TAHelper.init();
        // Without a non-empty token, all Adjust setup is skipped: no config, no attribution
        // listener, no distinct id parameter and no resume/pause hooks.
        String token = DGAdUtils.getMetaData(this, Adjust_App_Token);
        if (token != null && !token.isEmpty()) {
            AdjustConfig config = new AdjustConfig(this, token,  AdjustConfig.ENVIRONMENT_PRODUCTION);
            long secretId = -1;
            long secretInfo1 = -1;
            long secretInfo2 = -1;
            long secretInfo3 = -1;
            long secretInfo4 = -1;

            // Partial secrets are never applied: setAppSecret runs only if secretId and all four
            // info parts were found. For example, if secretId is 3 and SecretInfo2 is missing, it
            // stays -1 and the config has no secret. A real stored value of -1 looks the same as a
            // missing one.
            secretId = DGAdUtils.getMetaDataLong(this, Adjust_App_SecretId , -1L);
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
                    // Firebase gets the attribution fields first, before the game-show init check,
                    // so it is updated even if the game show module is not ready.
                    UnityFirebase.setAttribution(adjustAttribution.adid, adjustAttribution.network, adjustAttribution.campaign, adjustAttribution.adgroup, adjustAttribution.creative, adjustAttribution.trackerName, adjustAttribution.clickLabel);
                    MeltenoGameShow.pending("network", adjustAttribution.network);
                    // The game receives {"key":"attribution","data":...}. If building the JSON
                    // fails, it is dropped silently so the TA update below still runs.
                    try {
                        JSONObject root = new JSONObject();
                        root.put("key", "attribution");
                        root.put("data", UnityAdjust.attrToJson(adjustAttribution));
                        UnityMessenger.onDataDidChange(root.toString());
                    } catch (JSONException e) {
                    }
                    TA.setAttribution(TALabel.DEFAULT.toString(), adjustAttribution.adid, adjustAttribution.network, adjustAttribution.campaign, adjustAttribution.adgroup, adjustAttribution.creative, adjustAttribution.trackerName, adjustAttribution.clickLabel);
                    // Until the game show module is initialised, the attribution is recorded but
                    // interstitial caching is not decided.
                    if (!MeltenoGameShow.isInited()) {
                        return;
                    }
                    // Caching is decided only when the local interstitial flag in AppConfig and
                    // the manifest boolean are both true.
                    if (com.lanvavo.diguogameshow.AppConfig.getIsLocalCBInterstititial() && DGAdUtils.getMetaDataBoolean(GlobalApplication.this, "com.melteno.dcb.interstitial.on")) {
                        // Non-organic installs always cache an interstitial. Organic installs
                        // cache one only when the Non-Organic test switch is on; otherwise
                        // interstitials are turned off.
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
            // The distinct id is added as a session parameter only after UnityAdjust.onCreate, and
            // only when TA returned a non-empty id.
            UnityAdjust.onCreate(this, config);
            String distinctId = TA.getDistinctId();
            if (!TextUtils.isEmpty(distinctId)) {
                UnityAdjust.addSessionCallbackParameter("ta_distinct_id", distinctId);
            }
            // Adjust is told about every activity resume and pause, so it can track sessions.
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
        // Most callbacks only log when the test switch is on. onGameLevelDidChange is the only one
        // that reports anything, and account changes are ignored.
        UnityGame.addListener(new UnityGame.Listener() {
            @Override
            public void onGameEvent(String eventName, String params) {
                if (DDJni.isTestOn("")) {
                    Log.d("ToolKit", "onGameEvent state=" + eventName);
                }
            }

            @Override
            public void onGameLevelDidChange(int level) {
                // Any Throwable from the Adjust report is caught, so a failed report does not
                // break the game's level-change callback.
                try {
                    triggerDrLevel(level);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (DDJni.isTestOn("")) {
                    Log.d("ToolKit", "onGameEvent onGameLevelDidChange=" + level);
                }
            }

            @Override
            public void onUserLevelDidChange(int level) {
                if (DDJni.isTestOn("")) {
                    Log.d("ToolKit", "onGameEvent onUserLevelDidChange=" + level);
                }
            }

            @Override
            public void onGameAccountDidChange(String account) {
            }
        });
    }

    /**
     * Reports only strictly higher levels. With 5 stored, level 5 sends nothing; level 7 sends "7"
     * as a string and stores 7; a later 6 is skipped. Skipped levels in between are never sent,
     * and with the default of 0, a level of 0 or below never reports.
     */
    private static void triggerDrLevel(int level) throws JSONException {
        int lastLevel = UserPrefs.getIntegerForKey("level_complete", 0);
        if (level > lastLevel) {
            JSONObject customData = new JSONObject();
            customData.put("level_complete", String.valueOf(level));
            UnityAdjust.trackWithPartnerParameters("2tes66", customData);
            // The new level is stored only after the event call returns. If a JSONException is
            // thrown first, nothing is stored and the same level can report again later.
            UserPrefs.setIntegerForKey("level_complete", level);
        }
    }
}
