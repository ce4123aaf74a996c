/*
 * Connects the game's analytics to ToolKit and to several attribution SDKs. init runs once: it
 * configures ToolKit, starts it with a batch listener, and then hooks game, ad and forwarding
 * callbacks that feed level, revenue, view and click figures into ToolKit's statistics core. When
 * ToolKit delivers a batch of events, each named event is sampled by its report ratio. A sampled
 * event goes to Adjust, and to AppsFlyer, Firebase and Facebook according to its platform string,
 * and may also be mirrored as a test_log_ copy. The whole batch is then relayed to listeners
 * registered through addEventListener, and all of this static state is shared by every caller.
 */
package com.melteno.helper;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.model.config.ToolKitConfig;
import com.melteno.common.model.event.EventListener;
import com.melteno.common.model.statistics.AdLevel;
import com.melteno.common.model.statistics.AdType;
import com.melteno.common.model.statistics.StatisticsData;
import com.melteno.common.util.UiUtil;
import com.melteno.common.util.Util;
import com.melteno.domain.sdk.ToolKit;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.helper.ta.TAEventParams;
import com.melteno.helper.ta.ToolKitTAForwarder;
import com.melteno.sdk.TA;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.google.gson.Gson;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolKitHelper {
    private static String TAG = "ToolKitHelper";

    /**
     * Set to true before any other setup step, so a second init call returns at once and never
     * registers the hooks twice. The game and ad callbacks check this flag so that anything
     * arriving before init is ignored.
     */
    private static Boolean sInitialized = false;
    /**
     * Filled lazily by getLogEvents. Null means the setting has not been read yet; an empty list
     * means no test events are configured.
     */
    private static List<String> sLogEvents = null;

    /**
     * Registry of outside listeners. start's callback relays every ToolKit success and error to
     * them after its own platform dispatch has finished.
     */
    private final static Event<EventListener> event = new Event<>();

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * ToolKit is initialised with the config before start() subscribes to it. The game, ad and
     * forwarding hooks are attached only after that, and by then sInitialized is already true, so
     * their own checks pass.
     */
    public static void init(Application app, String country, long firstLaunchTime) {
        if (!isInitialized()) {
            sInitialized = true;
            boolean isDebug = AppContext.getInstance().isDebug();
            boolean isEnableLog = AppContext.getInstance().isEnableLog();
            if (isEnableLog) {
                Log.d(TAG, String.format("init: version=%s", "4.3.0.1"));
            }
            // The version string is recorded as a crash-report key and a breadcrumb whether or not
            // logging is enabled.
            AppContext.setExceptionCustomKey(TAG + "_version", "4.3.0.1");
            AppContext.crashlyticsLog(String.format("%s init: version=%s", TAG, "4.3.0.1"));
            ToolKitConfig config = new ToolKitConfig(country, isEnableLog, isDebug, firstLaunchTime);
            ToolKit.INSTANCE.init(app, config);
            start();
            addGameEventListener();
            addAdListener();
            addTAForwardingListener();

            // debug_check runs only when AppContext reports a debug build.
            if (isDebug) {
                debug_check();
            }
        }
    }

    /**
     * Listeners added here receive the same event list and statistics, or the same error, that
     * start's callback handles.
     */
    public static void addEventListener(EventListener listener) {
        event.addListener(listener);
    }

    public static void removeEventListener(EventListener listener) {
        event.removeListener(listener);
    }

    /**
     * Game callbacks write straight into ToolKit. An event's parameter string is converted to a
     * map by TAEventParams.toMap before it is passed on.
     */
    private static void addGameEventListener() {
        UnityGame.addListener(new UnityGame.Listener() {
            @Override
            public void onGameEvent(String eventName, String eventParams) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, String.format("onGameEvent: eventId=%s,param=%s", eventName, eventParams));
                }
                if (ToolKitHelper.isInitialized()) {
                    ToolKit.INSTANCE.onEvent(eventName, TAEventParams.toMap(eventParams));
                }
            }

            @Override
            public void onGameAccountDidChange(String s) {
                //空实现
            }

            @Override
            public void onGameLevelDidChange(int level) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, String.format("onGameLevelDidChange: level=%d", level));
                }
                if (ToolKitHelper.isInitialized()) {
                    // A change in game level is stored as the victory count, while a user level
                    // change is stored as the player level.
                    ToolKit.INSTANCE.getStatisticsCore().setVictoryCount(level);
                }
            }

            @Override
            public void onUserLevelDidChange(int level) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, String.format("onUserLevelDidChange: level=%d", level));
                }
                if (ToolKitHelper.isInitialized()) {
                    ToolKit.INSTANCE.getStatisticsCore().setPlayerLevel(level);
                }
            }
        });
    }

    /**
     * Revenue arrives through a separate listener, passed as a method reference. Of the manager
     * callbacks, only reward and click do any work.
     */
    private static void addAdListener() {
        DGAdMediationManager.INSTANCE.addAdRevenueListener(ToolKitHelper::onAdRevenue);
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onUserRewarded(DGAdInfo dgAdInfo, DGAdReward dgAdReward) {
                ToolKitHelper.onAdReward(dgAdInfo);
            }

            @Override
            public void onAdClicked(DGAdInfo dgAdInfo) {
                ToolKitHelper.onAdDidClick(dgAdInfo);
            }

            @Override
            public void onSdkInitStart(String s) {
                //空实现
            }

            @Override
            public void onSdkInitComplete(String s) {
                //空实现
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onAdDisplayed(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onAdHidden(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onAdStartLoad(DGAdType dgAdType, String s2) {
                //空实现
            }

            @Override
            public void onAdLoaded(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onAdLoadFailed(String s, String s2) {
                //空实现
            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onBidResponseFailure(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {
                //空实现
            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {
                //空实现
            }
        });
    }

    /**
     * Any Throwable, errors included, is caught here, so a failed registration still lets init
     * finish. With logging on, the failure is logged as a warning.
     */
    private static void addTAForwardingListener() {
        try {
            TA.addForwardingListener(new ToolKitTAForwarder());
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, "TA forwarding listener registered");
            }
        } catch (Throwable error) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.w(TAG, "skip TA forwarding listener: " + error.getMessage());
            }
        }
    }

    private static void start() {
        ToolKit.INSTANCE.start(new EventListener() {
            @Override
            public void onSuccess(List<com.melteno.common.model.event.Event> list, StatisticsData statisticsData) {

                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "event size:" + list.size());
                    Log.d(TAG, "event list:" + list.toString());
                    Log.d(TAG, "event statisticsData:" + statisticsData.toString());
                }

                // The statistics bundle is built only when test events are configured. logTrack
                // skips a null bundle, so with no configuration the statistics are never
                // converted.
                Bundle bundle = null;
                if (!getLogEvents().isEmpty()) {
                    bundle = statisticsData.toBundle();
                }

                for (int i = 0; i < list.size(); i++) {
                    com.melteno.common.model.event.Event event = list.get(i);
                    String eventName = event.getName();

                    if (TextUtils.isEmpty(eventName)) {
                        continue;
                    }

                    String platform = event.getPlatform();

                    // nextInt(100) yields 0..99, and the event is sent only when reportRatio is
                    // greater than the roll. A ratio of 100 or more therefore always sends and 0
                    // or less never sends. A ratio of 30 sends on rolls 0..29, which is about 30%
                    // of the time.
                    Random random = new Random();
                    int randomResult = random.nextInt(100);

                    if (event.getReportRatio() > randomResult) {

                        if (AppContext.getInstance().isEnableLog()) {
                            Log.d(TAG, "will send event:" + eventName + " randomRate:" + randomResult);
                        }

                        // The only parameter forwarded is event_count, taken from getSentCount.
                        // The same bundle goes to Firebase, and its JSON form goes to AppsFlyer,
                        // Facebook and Adjust.
                        Bundle eventBundle = new Bundle();
                        eventBundle.putInt("event_count", event.getSentCount());

                        JSONObject eventParams = null;
                        String eventParamsStr = null;
                        // If the conversion throws, both eventParams and eventParamsStr stay null.
                        // Adjust then tracks the event without partner parameters, and AppsFlyer
                        // and Facebook receive a null string.
                        try {
                            eventParams = Util.bundleToJson(eventBundle);
                            eventParamsStr = eventParams.toString();
                        } catch (JSONException e) {
                            AppContext.recordException(e);
                        }

                        // Adjust is tried for every sampled event whatever its platform string
                        // says; logAdjustEvent decides on its own, based on whether it finds a
                        // token.
                        logAdjustEvent(event, eventParams, statisticsData);

                        // Platforms are matched by substring, so "appsflyer,firebase" triggers
                        // both. An event that needs state reaches AppsFlyer even if its platform
                        // does not mention it. The state dict is nested as a JSON string, so
                        // {"event_count":3} becomes {"event_count":3,"pz_stats_dict":"{...}"}.
                        if (platform.contains("appsflyer") || event.getNeedReportState()) {
                            if (event.getNeedReportState()) {
                                HashMap<String, Integer> stateDict = statisticsData.getStateDict();

                                JSONObject jsonObject = null;
                                try {
                                    if (eventParamsStr != null) {
                                        jsonObject = new JSONObject(eventParamsStr);
                                    } else {
                                        jsonObject = new JSONObject();
                                    }
                                    jsonObject.put("pz_stats_dict", new JSONObject(stateDict).toString());
                                } catch (JSONException e) {
                                    AppContext.recordException(e);
                                }
                                // The code falls back to the plain parameter string only when
                                // jsonObject was never created. If the put failed after parsing,
                                // the parsed object is sent without the dict.
                                logAppsFlyerEvent(eventName, jsonObject != null ? jsonObject.toString() : eventParamsStr);
                            } else {
                                logAppsFlyerEvent(eventName, eventParamsStr);
                            }
                        }

                        if (platform.contains("firebase")) {
                            logFirebaseEvent(eventName, eventBundle);
                        }

                        if (platform.contains("facebook")) {
                            logFacebookEvent(eventName, eventParamsStr);
                        }

                        // The test_log_ mirror carries the statistics bundle, not the per-event
                        // bundle.
                        logTrack(eventName, bundle);
                    } else {
                        if (AppContext.getInstance().isEnableLog()) {
                            Log.d(TAG, "event:" + eventName + " not send cause the probability");
                        }
                    }
                }

                // External listeners run only after every event in the batch has been dispatched,
                // and they get the full unfiltered list, unsampled events included.
                ToolKitHelper.event.notifyListeners(listener -> listener.onSuccess(list, statisticsData));
            }

            @Override
            public void onError(Throwable error) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.i(TAG, "onError：" + error.toString());
                }

                // Only Exception instances are recorded. Other Throwables, such as Errors, are
                // relayed to listeners without being recorded.
                if (error instanceof Exception) {
                    AppContext.recordException(error);
                }

                ToolKitHelper.event.notifyListeners(listener -> listener.onError(error));
            }
        });
    }

    /**
     * Revenue is added to the statistics core for every ad type. Full-screen ads are also counted
     * as views, but only when both their type and their grade map to ToolKit values; otherwise the
     * unsupported pair is logged.
     */
    public static void onAdRevenue(DGAdInfo adInfo) {
        if (!isInitialized()) {
            return;
        }

        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("onAdRevenue: network=%s type=%s revenue=%f", adInfo.getNetworkName(), adInfo.getAdType(), adInfo.getRevenue()));
        }

        ToolKit.INSTANCE.getStatisticsCore().updateRevenue(adInfo.getRevenue());

        if (adInfo.getAdType().isFullScreenAd()) {

            AdType adType = getAdType(adInfo.getAdType());
            AdLevel adLevel = getAdLevel(adInfo.getAdGrade());
            if (adType != null && adLevel != null) {
                ToolKit.INSTANCE.getStatisticsCore().recordAdViewed(adType, adLevel);
                return;
            }

            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, String.format("not support ad type(%s) or level (%s)", adInfo.getAdType(), adInfo.getAdGrade()));
            }

        }
    }

    /**
     * Works like onAdRevenue without the revenue update. A full-screen ad whose type and grade
     * both map is counted as a click.
     */
    public static void onAdDidClick(DGAdInfo adInfo) {
        if (!isInitialized()) {
            return;
        }

        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("onAdDidClick: network=%s type=%s revenue=%f", adInfo.getNetworkName(), adInfo.getAdType(), adInfo.getRevenue()));
        }

        if (adInfo.getAdType().isFullScreenAd()) {
            AdType adType = getAdType(adInfo.getAdType());
            AdLevel adLevel = getAdLevel(adInfo.getAdGrade());

            if (adType != null && adLevel != null) {
                ToolKit.INSTANCE.getStatisticsCore().recordAdClicked(adType, adLevel);
                return;
            }

            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, String.format("not support ad type(%s) or level (%s)", adInfo.getAdType(), adInfo.getAdGrade()));
            }
        }
    }

    /**
     * A reward is only logged; nothing is written to the statistics.
     */
    public static void onAdReward(DGAdInfo adInfo) {
        if (!isInitialized()) {
            return;
        }

        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("onAdReward: network=%s type=%s revenue=%f", adInfo.getNetworkName(), adInfo.getAdType(), adInfo.getRevenue()));
        }
    }

    /**
     * Any type other than these three yields null, which callers treat as unsupported.
     */
    private static AdType getAdType(DGAdType adType) {
        if (DGAdType.Banner == adType) {
            return AdType.BANNER;
        } else if (DGAdType.Interstitial == adType) {
            return AdType.INTERSTITIAL;
        } else if (DGAdType.RewardedVideo == adType) {
            return AdType.REWARDED;
        }
        return null;
    }

    /**
     * Middle maps to MEDIUM. Any other grade yields null, and the ad is then logged as unsupported
     * rather than counted.
     */
    private static AdLevel getAdLevel(DGAdGrade adGrade) {
        if (DGAdGrade.High == adGrade) {
            return AdLevel.HIGH;
        } else if (DGAdGrade.Middle == adGrade) {
            return AdLevel.MEDIUM;
        } else if (DGAdGrade.Low == adGrade) {
            return AdLevel.LOW;
        }
        return null;
    }

    /**
     * The setting is read once and kept for the life of the process. Entries are split on commas
     * without trimming, so any space beside a comma becomes part of a name and must match exactly.
     */
    private static List<String> getLogEvents() {
        if (sLogEvents == null) {
            String config = AppConfig.getGameFunctionSetting(AppContext.getContext(), "test_log_event", "");
            if (!TextUtils.isEmpty(config)) {
                sLogEvents = Arrays.asList(config.split(","));
            }

            if (sLogEvents == null) {
                sLogEvents = new ArrayList<>();
            }
        }

        return sLogEvents;
    }

    /**
     * For example, if level_up is listed, it is also sent to Firebase as test_log_level_up
     * together with the statistics bundle. This mirror is skipped whenever the bundle is null.
     */
    private static void logTrack(String eventName, Bundle eventBundle) {
        if (eventBundle != null && getLogEvents().contains(eventName)) {
            eventName = "test_log_" + eventName;
            UnityFirebase.logEvent(eventName, eventBundle);
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, "send events log: eventName:" + eventName + " eventParams:" + eventBundle.toString());
            }
        }
    }

    private static void logFacebookEvent(String eventName, String eventParamsStr) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "send events to facebook:" + eventName);
        }
        UnityFB.logEvent(eventName, eventParamsStr);
    }

    private static void logFirebaseEvent(String eventName, Bundle eventParams) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "send events to firebase:" + eventName);
        }
        UnityFirebase.logEvent(eventName, eventParams);
    }

    private static void logAppsFlyerEvent(String eventName, String eventParamsStr) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "send events to appsFlyer:" + eventName);
        }
        UnityAppsFlyer.logEvent(eventName, eventParamsStr);
    }

    /**
     * Token lookup order is UnityAdjust by event name, then manifest meta-data
     * "com.melteno.adjust.event.<name>", then the event's own token. Any exception is recorded and
     * swallowed so the other platforms still receive the event.
     */
    private static void logAdjustEvent(com.melteno.common.model.event.Event event, JSONObject eventParams, StatisticsData statisticsData) {
        try {

            // The event's own token is the last fallback. Any non-empty token found by name
            // replaces it.
            String adjustEventToken = event.getAdjustEventToken();

            if (!TextUtils.isEmpty(event.getName())) {
                String value = UnityAdjust.getEventTokenByName(event.getName());
                if (TextUtils.isEmpty(value)) {
                    value = Util.getMetaData("com.melteno.adjust.event." + event.getName());
                }

                if (!TextUtils.isEmpty(value)) {
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, event.getName() + " read event token:" + value);
                    }
                    adjustEventToken = value;
                }
            }

            if (!TextUtils.isEmpty(adjustEventToken)) {

                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "send events to adjust with the token:" + adjustEventToken);
                }

                // On this path the state dict is attached as a session callback parameter around a
                // single track call and removed straight after, so only this event carries it.
                // eventParams is not sent here.
                if (event.getNeedReportState()) {

                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, "this is a event need report state:" + adjustEventToken);
                    }

                    HashMap<String, Integer> stateDict = statisticsData.getStateDict();
                    Gson gson = new Gson();
                    String mapJSON = gson.toJson(stateDict);

                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, "key: pz_stats_dict state dict:" + mapJSON);
                    }

                    UnityAdjust.addSessionCallbackParameter("pz_stats_dict", mapJSON);
                    UnityAdjust.adjustTrackEvent(adjustEventToken);
                    UnityAdjust.removeSessionCallbackParameter("pz_stats_dict");

                } else {
                    // An empty JSON object counts the same as null, so the event is tracked with
                    // its token alone.
                    if (eventParams != null && eventParams.length() > 0) {
                        UnityAdjust.trackWithPartnerParameters(adjustEventToken, eventParams);
                    } else {
                        UnityAdjust.adjustTrackEvent(adjustEventToken);
                    }
                }
            }
        } catch (Exception e) {
            AppContext.recordException(e);
        }
    }

    /**
     * Only the pz_stats token meta-data is checked. If it is missing, an error is logged and a
     * toast is shown, and startup continues.
     */
    private static void debug_check() {
        Log.d(TAG, "开始检查配置...");
        if (TextUtils.isEmpty(Util.getMetaData("com.melteno.adjust.event.pz_stats"))) {
            Log.e(TAG, "未配置 pz_stats adjust事件token");
            UiUtil.toast("未配置 pz_stats adjust事件token");
        }
        Log.d(TAG, "配置检查完成!");
    }

}
