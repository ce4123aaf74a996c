/*
 * Entry point that wires analytics, native sessions and monitors together. initBaseLink
 * initializes BaseLinkAnalytics once, and requires a non-empty staAppId and signKey. It registers
 * a SessionDelegate that turns session start and heartbeat into super properties and a
 * dg_session_start event, then initializes and configures native BaseLink. It also starts the
 * monitors, maps game resume and pause to foreground and background, and can start control
 * forwarding. The track and super-property methods pass straight through to BaseLinkAnalytics.
 * setUseTestServer counts only before the first successful initBaseLink.
 */
package com.melteno.baselink;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.baselink.analytics.BaseLinkAnalyticsConfig;
import com.melteno.baselink.control.BaseLinkAnalyticsControl;
import com.melteno.baselink.monitor.MonitorManager;
import com.melteno.baselink.monitor.SnapshotCollector;
import com.melteno.baselink.session.SessionConfig;
import com.melteno.baselink.session.SessionDelegate;
import com.melteno.common.AppContext;

import org.json.JSONObject;

/**
 * BaseLink 和 BaseLinkAnalytics 初始化辅助类
 */
public class BaseLinkHelper {

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkHelper] ";
    /**
     * Set only after BaseLinkAnalytics.init returns. It blocks re-initialization and also locks
     * setUseTestServer.
     */
    private static boolean sAnalyticsInitialized = false;
    private static boolean sMonitorInitialized = false;
    /**
     * Read once, when the analytics config is built in initAnalyticsIfNeeded.
     */
    private static boolean sUseTestServer = false;

    // =================================================================
    // BaseLinkAnalytics 主绑定方法
    // =================================================================

    /**
     * 记录事件的简单版 track
     *
     * @param eventName 事件名
     */
    public static void track(String eventName) {
        BaseLinkAnalytics.track(eventName);
    }

    /**
     * 记录事件的详细版 track
     *
     * @param eventName  事件名
     * @param properties properties
     */
    @Deprecated
    public static void track(String eventName, JSONObject properties) {
        BaseLinkAnalytics.track(eventName, properties);
    }

    public static void track(String eventName, String properties) {
        BaseLinkAnalytics.track(eventName, properties);
    }

    public static void controlTrack(String eventName) {
        BaseLinkAnalytics.controlTrack(eventName);
    }

    @Deprecated
    public static void controlTrack(String eventName, JSONObject properties) {
        BaseLinkAnalytics.controlTrack(eventName, properties);
    }

    public static void controlTrack(String eventName, String properties) {
        BaseLinkAnalytics.controlTrack(eventName, properties);
    }

    /**
     * 设置动态公共属性
     */
    @Deprecated
    public static void setSuperProperties(JSONObject data) {
        BaseLinkAnalytics.setSuperProperties(data);
    }

    public static void setSuperProperties(String properties) {
        BaseLinkAnalytics.setSuperProperties(properties);
    }

    /**
     * 设置持久公共属性
     */
    @Deprecated
    public static void setPersistentSuperProperties(JSONObject data) {
        BaseLinkAnalytics.setPersistentSuperProperties(data);
    }

    public static void setPersistentSuperProperties(String properties) {
        BaseLinkAnalytics.setPersistentSuperProperties(properties);
    }

    // =================================================================
    // ThinkingAnalytics SDK 绑定方法
    // =================================================================

    /**
     * 设置 TA SDK 的动态公共属性
     */
    public static void setTASuperProperties(JSONObject properties) {
        BaseLinkAnalytics.setTASuperProperties(properties);
    }

    /**
     * 删除 TA SDK 的单个动态公共属性
     */
    public static void removeTASuperProperty(String propertyName) {
        BaseLinkAnalytics.removeTASuperProperty(propertyName);
    }

    /**
     * 清除 TA SDK 的所有动态公共属性
     */
    public static void clearTASuperProperties() {
        BaseLinkAnalytics.clearTASuperProperties();
    }

    /**
     * 回调接口，用于暴露给外部的 BaseLinkAnalytics 方法
     */
    public interface AnalyticsEventListener {
        /**
         * 当 BaseLinkAnalytics.track 被调用时触发
         *
         * @param eventName  事件名称
         * @param properties 事件属性
         */
        void onTrack(String eventName, JSONObject properties);

        /**
         * 当 BaseLinkAnalytics.setSuperProperties 被调用时触发
         *
         * @param properties 超级属性
         */
        void onSetSuperProperties(JSONObject properties);
    }

    /**
     * 设置是否使用测试服务器，需在 initBaseLink 之前调用
     *
     * @param useTestServer true 使用测试服务器，false 使用正式服务器
     */
    public static void setUseTestServer(boolean useTestServer) {
        // Once analytics is initialized, its config is already built, so a later change is logged
        // and ignored.
        if (sAnalyticsInitialized) {
            Log.e(TAG, PREFIX + "setUseTestServer ignored, please call before initBaseLink");
            return;
        }
        sUseTestServer = useTestServer;
    }

    /**
     * 设置 BaseLinkAnalyticsControl 的用户 TAG
     */
    public static void setControlUserTag(String tag) {
        BaseLinkAnalyticsControl.setUserTag(tag);
    }

    /**
     * 初始化 BaseLink + BaseLinkAnalytics
     *
     * @param staAppId 应用 ID
     * @param listener 事件监听器，用于外部响应 BaseLinkAnalytics 的调用
     */
    public static void initBaseLink(String staAppId, String signKey, AnalyticsEventListener listener) {
        // Empty ids throw here, before any delegate or callback is registered. Only the analytics
        // and monitor steps are guarded; every call repeats the rest, including adding another
        // lifecycle callback.
        initAnalyticsIfNeeded(staAppId, signKey);
        // Without the native library, sessions are off; analytics and the monitors still start.
        try {
            // An UnsatisfiedLinkError anywhere in this block skips the remaining native steps. For
            // example, if setDelegate fails, initialize and configure never run.
            BaseLink.setDelegate(new SessionDelegate() {

                @Override
                public void onSessionStart(String sessionId, long lastSessionDuration, long lastActivityTime) {
                    // Session start first resets the super properties to the new session id with
                    // duration 0; only then is dg_session_start tracked.
                    updateSessionProperty(sessionId, 0, listener);

                    JSONObject properties = buildSessionStartProperties(
                            sessionId, lastSessionDuration, lastActivityTime);

                    BaseLinkAnalytics.track("dg_session_start", properties);
                    // A null listener is allowed. It hears the event after BaseLinkAnalytics has
                    // tracked it.
                    if (listener != null) {
                        listener.onTrack("dg_session_start", properties);
                    }
                }

                @Override
                public void onHeartbeat(String sessionId, long interval, long length) {
                    // Each heartbeat rewrites the session super properties with the current
                    // length, so later events carry an up-to-date thisSessionDuration.
                    updateSessionProperty(sessionId, length, listener);
                }
            });
            BaseLink.initialize(AppContext.getContext());
            BaseLink.setDebugMode(AppContext.getInstance().isDebug());
            SessionConfig config = new SessionConfig();
            // 20 * 60 = 1200, so the session and heartbeat intervals are given in seconds, and the
            // update interval is a double.
            config.setSessionInterval(20 * 60); // 20 minutes
            config.setHeartbeatInterval(3 * 60); // 3 minutes
            config.setUpdateInterval(30.0); // 30 seconds
            BaseLink.configure(config);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, PREFIX + "native library missing, BaseLink sessions disabled", e);
        }
        // Monitors start whether or not the native setup succeeded.
        initMonitorIfNeeded();
        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.GameLifecycleCallbacks() {
            @Override
            public void onGameDidResume(Activity activity) {
                // The SnapshotCollector flag is updated before the native call, so it stays
                // correct even when the library is missing.
                SnapshotCollector.setAppForeground(true);
                // 进入前台的逻辑
                try {
                    BaseLink.onEnterForeground();
                } catch (UnsatisfiedLinkError e) {
                    Log.e(TAG, PREFIX + "native library missing, onEnterForeground skipped", e);
                }
            }

            @Override
            public void onGameDidPause(Activity activity) {
                SnapshotCollector.setAppForeground(false);
                // 进入后台的逻辑
                try {
                    BaseLink.onEnterBackground();
                } catch (UnsatisfiedLinkError e) {
                    Log.e(TAG, PREFIX + "native library missing, onEnterBackground skipped", e);
                }
            }
        });
        
        // When this switch is off, control forwarding is not started, no install event is sent,
        // and only a log line marks the choice.
        if (AppConfig.getGameFunctionSetting(AppContext.getContext(), 
            "baselink_taforward_enable", true)) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, PREFIX + " baselink_taforward_enable");
            }
            BaseLinkAnalyticsControl.start();
            BaseLinkAnalytics.sendInstallEvent();
        } else {
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, PREFIX + " baselink_taforward_disable");
            }
        }
    }

    /**
     * Example: a heartbeat with length 180 sets {"dgSessionId": id, "thisSessionDuration": 180} as
     * super properties and mirrors the same object to the listener.
     */
    private static void updateSessionProperty(String sessionId, long duration, AnalyticsEventListener listener) {
        JSONObject properties = buildSessionProperties(sessionId, duration);
        BaseLinkAnalytics.setSuperProperties(properties);
        if (listener != null) {
            listener.onSetSuperProperties(properties);
        }
    }

    private static JSONObject buildSessionStartProperties(
            String sessionId, long lastSessionDuration, long timestamp) {
        JSONObject properties = new JSONObject();
        // With a null sessionId, Android's JSONObject.put removes the key instead of storing it,
        // so dgSessionId is simply absent.
        try {
            properties.put("lastSessionDuration", lastSessionDuration);
            properties.put("lastActivityTime", timestamp);
            properties.put("dgSessionId", sessionId);
        } catch (Exception e) {
            // ignore
        }
        return properties;
    }

    private static JSONObject buildSessionProperties(String sessionId, long duration) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("dgSessionId", sessionId);
            properties.put("thisSessionDuration", duration);
        } catch (Exception e) {
            // ignore
        }
        return properties;
    }

    private static void initAnalyticsIfNeeded(String staAppId, String signKey) {
        if (sAnalyticsInitialized) return;
        // Both checks throw before any state changes, and sAnalyticsInitialized stays false, so a
        // later call with valid ids still initializes.
        if (TextUtils.isEmpty(staAppId)) {
            throw new IllegalStateException("staAppId 不能为空");
        }
        if (TextUtils.isEmpty(signKey)) {
            throw new IllegalStateException("signKey 不能为空");
        }
        try {
            BaseLinkAnalyticsConfig config = new BaseLinkAnalyticsConfig(staAppId);
            config.signKey = signKey;
            config.useTestServer = sUseTestServer;
            config.debugMode = AppContext.getInstance().isDebug();
            // 未设置 appVersion 时从应用信息获取
            if (TextUtils.isEmpty(config.appVersion)) {
                config.appVersion = BaseLinkAnalyticsConfig.getAppVersion(
                        AppContext.getContext());
            }
            BaseLinkAnalytics.init(AppContext.getContext(), config);
            sAnalyticsInitialized = true;
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked exceptions are wrapped.
            // Either way the flag stays false.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("BaseLinkAnalytics 初始化失败", e);
        }
    }

    private static void initMonitorIfNeeded() {
        if (sMonitorInitialized) return;
        try {
            // The monitor flag is set only after init succeeds, so a failed init is attempted
            // again on the next initBaseLink.
            MonitorManager.init(AppContext.getContext(), null);
            sMonitorInitialized = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("BaseLink monitor 初始化失败", e);
        }
    }
}
