/*
 * Wraps the ThinkingData SDK (TDAnalytics) behind AnalyticsBase, and gates most event and
 * user-property calls on an IRateControl that decides whether tracking is on and which event types
 * may pass. init configures the SDK once. start then supplies the control and listener, which sets
 * up super properties, pause/resume hooks and auto-tracking. Play time is measured from
 * System.nanoTime gaps, kept in milliseconds under label-prefixed UserPrefs keys, and mirrored
 * into super properties in seconds. Most SDK calls are posted through AppContext.run, and
 * login/logout persist the account id and notify two listener collections.
 */
package com.melteno.analytics.thinkingdata;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.TDFirstEvent;
import cn.thinkingdata.analytics.TDOverWritableEvent;
import cn.thinkingdata.analytics.TDPresetProperties;
import cn.thinkingdata.analytics.TDUpdatableEvent;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.melteno.analytics.base.AnalyticsBase;
import com.melteno.analytics.thinkingdata.control.IRateControl;
import com.melteno.common.ActivityLifecycleCallbacks;
import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per TALabel. The label only changes the storage keys and the log tag, so instances
 * with different labels keep separate counters and account ids.
 */
public class AnalyticsThinkingData extends AnalyticsBase {
    private static final String COUNTRY_CODE = "country_code";
    public static final String SESSION_TIME = "current_session_time"; // S端定义字段
    public static final String DAILY_OPEN_TIMES = "daily_open_times"; // S端定义字段
    private static final String VERSION_CODE = "version_code"; // S端定义字段
    private static final String LAST_EVENT_SESSION_TIME = "last_event_session_time"; // S端定义字段
    private static final String BUNDLE_ID = "#bundle_id"; // S端定义字段
    /**
     * PLAYING_AD_ID and LAST_AD_ID are unset from the SDK's super properties when tracking starts,
     * so no earlier value rides along with new events.
     */
    private static final String PLAYING_AD_ID = "playing_ad_id"; // S端定义字段
    private static final String LAST_AD_ID = "last_ad_id"; // S端定义字段

    /**
     * These are storage keys, not property names, even where the text matches SESSION_TIME. The
     * constructor combines them with the label prefix into the m..._key fields.
     */
    private static final String SESSION_TIME_KEY = "current_session_time"; // 本地存储key
    private static final String LAST_EVENT_SESSION_TIME_KEY = "last_event_session_time"; // 本地存储key
    private static final String TA_ACCOUNT_ID_KEY = "ta_account_id"; // 本地存储key

    public String TAG = "AnalyticsThinkingData";
    /**
     * Set by the constructor and never changed afterwards. Every UserPrefs read and write in this
     * class goes through these three fields.
     */
    private String mSession_time_key = "";
    private String mLast_event_session_time_key = "";
    private String mTa_account_id_key = "";

    /**
     * mIsInitialized becomes true inside init before the SDK is configured. init uses it to refuse
     * repeat calls, and start uses it to ignore calls made before init.
     */
    private boolean mIsInitialized = false;            // 判断是否初始化
    private boolean mIsStarted = false;                // 判断是否开始
    private boolean mIsAutoTracked = false;            // 判断是否自动采集
    /**
     * System.nanoTime mark of the last point folded into the session counters. Zero means no mark
     * yet, and updateSessionTime does nothing until it is set.
     */
    private long mLastTimeNanos = 0;

    /**
     * Assigned once by start(control, listener). isOn, isEventOnWithType, isUserEnabled and
     * getEventType all delegate to it; while it is null the first three return false and
     * getEventType returns "biz".
     */
    private IRateControl mControl = null;              // 速率控制
    /**
     * 采集回调
     */
    private ThinkingDataListener mListener = null;     // 采集回调
    /**
     * mLoginEvents fires on login with a non-empty id and on logout. mAccountIdEvents fires on
     * every login call, even when tracking is off or the id is empty.
     */
    private final Event<ThinkingDataLoginHandler> mLoginEvents = new Event<>();   // 登录回调
    private final Event<ThinkingDataAccountIdListener> mAccountIdEvents = new Event<>();   // 账号ID回调
    /**
     * These flags are only stored and read here. mEnableTrackEventType makes paramsWithEventType
     * add server_event_type, while mEnableTrackRevenue is only exposed through
     * isEnableTrackRevenue.
     */
    private boolean mEnableTrackRevenue = false;       // 内部控制
    private boolean mEnableTrackEventType = false;    // 内部控制

    /**
     * Needs both init and a control that reports on, so it stays false before start(control,
     * listener) even after a successful init.
     */
    public boolean isInitialized() {
        return mIsInitialized && isOn();
    }

    /**
     * For a label other than DEFAULT, the prefix is the label's string form plus "_". For example,
     * a label printing as "X" gives "X_current_session_time" and the tag
     * "AnalyticsThinkingData-X". DEFAULT keeps the bare keys.
     */
    public AnalyticsThinkingData(TALabel label) {
        String prefix = label != TALabel.DEFAULT ? String.format("%s_", label.toString()) : "";
        mSession_time_key = String.format("%s%s", prefix, SESSION_TIME_KEY);
        mLast_event_session_time_key = String.format("%s%s", prefix, LAST_EVENT_SESSION_TIME_KEY);
        mTa_account_id_key = String.format("%s%s", prefix, TA_ACCOUNT_ID_KEY);
        TAG = String.format("%s-%s", TAG, label);
    }

    /**
     * In debug builds a missing app id or server URL throws. Otherwise the problem is only logged
     * and mIsInitialized stays false, so a later call with valid values can still initialize. The
     * SDK mode follows isDebug, and SDK logging follows isLog.
     */
    public void init(String appId, String serverUrl) {
        /* 不重复初始化 */
        if (mIsInitialized) return;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl)) {
            if (isDebug()) {
                throw new RuntimeException("TA AppId or ServerUrl is null");
            } else {
                Log.e(TAG, " TA AppId or ServerUrl is null");
            }
            return;
        }

        mIsInitialized = true;
        TDConfig config = TDConfig.getInstance(AppContext.getContext(),
                appId, serverUrl);
        config.setMode(this.isDebug() ? TDConfig.ModeEnum.DEBUG : TDConfig.ModeEnum.NORMAL);
        TDAnalytics.enableLog(isLog());
        TDAnalytics.init(config);
    }

    /**
     * Takes effect only after init and only the first time. Once mControl is set, later calls are
     * ignored, so neither the control nor the listener can be replaced this way.
     */
    public void start(IRateControl control, ThinkingDataListener listener) {
        if (mIsInitialized && mControl == null) {
            mControl = control;
            mListener = listener;
            start();
        }
    }

    /**
     * Called again from userEnable. It keeps retrying initThinkingData until that method reaches
     * the point where it marks the instance started.
     */
    private void start() {
        if (!mIsStarted && mControl != null) {
            initThinkingData();
        }
    }

    /**
     * Hooks are registered before the isOn check. Pausing folds the elapsed time into the
     * counters, and resuming resets the mark so that time spent in the background is never
     * counted.
     */
    private void initThinkingData() {
        ((Application) AppContext.getContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                updateSessionTime();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mLastTimeNanos = System.nanoTime();
            }
        });

        // When the control reports off, nothing below runs and mIsStarted stays false. A later
        // userEnable that turns tracking on calls start again.
        if (!this.isOn()) return;

        mIsStarted = true;
        Log.i(TAG, " init success, VERSION: 1.1.3-update");
        // Only sets the mark when none exists, so a mark already set by a resume callback keeps
        // counting from that moment.
        if (mLastTimeNanos == 0) {
            mLastTimeNanos = System.nanoTime();
        }

        this.unsetSuperProperty(LAST_AD_ID, PLAYING_AD_ID);

        // 初始化后设置公共属性
        JSONObject superProps = new JSONObject();
        try {
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.getContext().getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            superProps.put(VERSION_CODE, versionCode);
            superProps.put(SESSION_TIME, getSessionTime() / 1000);
            superProps.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
            superProps.put(DAILY_OPEN_TIMES, Info.getAppOpenTime());
            superProps.put(COUNTRY_CODE, Info.getCountryCode());
            if (!TextUtils.isEmpty(Info.getBundleId())) {
                superProps.put(BUNDLE_ID, Info.getBundleId());
            }
        } catch (Exception error) {
            Log.e(TAG, " init setSuperProps fail: " + error.getLocalizedMessage());
        }
        this.setSuperProperty(superProps);

        // Asks the SDK to correct its event timestamps against the given NTP server.
        ThinkingAnalyticsSDK.calibrateTimeWithNtp("time.apple.com");
        // Auto-tracking is only switched on here when Info reports a non-empty country code.
        // Otherwise it can still be enabled later through userEnable or a direct call.
        if (!Info.getCountryCode().isEmpty()) {
            this.enableAutoTrack();
        }
    }

    /**
     * Total accumulated play time in milliseconds for this label, or 0 if nothing was stored yet.
     */
    public long getSessionTime() {
        return UserPrefs.getLongForKey(mSession_time_key, 0L);
    }

    /**
     * Stores the value and then re-reads it for the super property, so the property sent with
     * events matches what is persisted, converted to seconds.
     */
    public void setSessionTime(long sessionTime) {
        UserPrefs.setLongForKey(mSession_time_key, sessionTime);

        JSONObject properties = new JSONObject();
        try {
            properties.put(SESSION_TIME, getSessionTime() / 1000);
            setSuperProperty(properties);
        } catch (JSONException error) {
            Log.e(TAG, " setSessionTime error: " + error.getLocalizedMessage());
        }
    }

    /**
     * Milliseconds accumulated since the last tracked event. The track methods and the auto-track
     * callback set it to 0 after each event.
     */
    public long getLastEventSessionTime() {
        return UserPrefs.getLongForKey(mLast_event_session_time_key, 0L);
    }

    public void setLastEventSessionTime(long sessionTime) {
        UserPrefs.setLongForKey(mLast_event_session_time_key, sessionTime);

        JSONObject properties = new JSONObject();
        try {
            properties.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
            setSuperProperty(properties);
        } catch (JSONException error) {
            Log.e(TAG, " setLastEventSessionTime error: " + error.getLocalizedMessage());
        }
    }

    /**
     * Trace: with a mark 2.5 s old, deltaNanos is 2,500,000,000, which converts to 2500 ms. Both
     * counters grow by 2500 ms and the mark moves to now. With no mark yet, the method returns at
     * once.
     */
    public void updateSessionTime() {
        if (mLastTimeNanos == 0) return;

        // 最小间隔1秒
        long timeNanos = System.nanoTime();
        long deltaNanos = timeNanos - mLastTimeNanos;
        long time = TimeUnit.MILLISECONDS.convert(deltaNanos, TimeUnit.NANOSECONDS);
        // Below one second nothing is stored and the mark is not moved. Short gaps therefore add
        // up: 0.6 s then another 0.6 s folds in 1200 ms at the second call.
        if (time >= 1 * 1000) {
            long lastEventSessionTime = getLastEventSessionTime();
            lastEventSessionTime += time;

            // Both counters get the same delta. The session total keeps growing, while the
            // last-event counter is zeroed after each event, so it measures time since the
            // previous event.
            this.setSessionTime(this.getSessionTime() + time);
            this.setLastEventSessionTime(lastEventSessionTime);

            mLastTimeNanos = timeNanos;
        }
    }

    /**
     * Runs at most once per instance, and only after init while the control reports on and lets
     * "biz" events through. Before it succeeds, any guard can make it return and it may be called
     * again later.
     */
    public void enableAutoTrack() {
        if (mIsAutoTracked) return;
        if (!mIsInitialized) return;
        if (!this.isOn() || !this.isEventOnWithType("biz")) return;
        mIsAutoTracked = true;

        // The SDK calls this for each auto-collected event. It folds in elapsed time, attaches
        // both counters in seconds, then zeroes the last-event counter. If a JSON put fails, it
        // returns null instead of the properties.
        TDAnalytics.enableAutoTrack(50, (eventType, properties) -> {
            if (isLog()) {
                Log.i(TAG, " enableAutoTrack finished");
            }

            updateSessionTime();
            try {
                properties.put(SESSION_TIME, getSessionTime() / 1000);
                properties.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);

                this.setLastEventSessionTime(0);
            } catch (JSONException error) {
                Log.e(TAG, " enableAutoTrack fail: " + error.getLocalizedMessage());
                properties = null;
            }
            return properties;
        });
    }

    /**
     * Reports false while no control has been supplied.
     */
    public boolean isUserEnabled() {
        if (mControl != null) {
            return mControl.isUserEnabled();
        }

        return false;
    }

    /**
     * Does nothing until start has supplied a control. After changing the user switch, if tracking
     * is now on, it re-runs start and enableAutoTrack; both do nothing if they already completed.
     */
    public void userEnable(boolean enable) {
        AppContext.run(() -> {
            if (mControl != null) {
                mControl.userEnable(enable);
                if (isOn()) {
                    start();
                    enableAutoTrack();
                }
            }
        });
    }

    /* ---------------------------事件上传--------------------------- */

    @Override
    @Deprecated
    public void clearUserProperty() { }

    /**
     * Like clearUserProperty above, the deprecated overrides in this block have empty bodies, and
     * getUserProperty returns null.
     */
    @Override
    @Deprecated
    public void recordException(String name) {}

    @Override
    @Deprecated
    public void recordException(Throwable throwable) {}

    @Override
    @Deprecated
    public void setCrashlyticsCustomKey(String key, String value) {}

    @Override
    @Deprecated
    public JSONObject getUserProperty() {return null;};

    @Override
    public void track(String name, JSONObject properties) {
        // Gated by the master switch and by the event type the control assigns to this name.
        // Dropped events do not touch the session counters.
        if (!isOn() || !isEventOnWithType(getEventType(name))) return;
        AppContext.run(() -> {
            // Folding time in first means the session values attached through super properties are
            // current when the event is sent.
            updateSessionTime();
            if (mListener != null) {
                // The listener receives a copy made by a JSON text round trip, so changes it makes
                // never reach the caller's object. Whatever it returns, including null, is what
                // gets sent.
                trackEvent(name, mListener.onWillTrackEvent(name, cloneEventParameters(properties)));
            } else {
                trackEvent(name, properties);
            }
            // Zeroes the counter so the next event reports time measured from this one.
            setLastEventSessionTime(0);
        });
    }

    /**
     * Null input, or text that fails to parse back, yields null.
     */
    private JSONObject cloneEventParameters(JSONObject properties) {
        if (properties == null) {
            return null;
        }
        try {
            return new JSONObject(properties.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to clone event parameters", e);
            return null;
        }
    }

    /**
     * Shared sender with no gating and no session update. It only adds server_event_type when that
     * flag is on; callers do their own checks first.
     */
    private void trackEvent(String name, JSONObject properties) {
        AppContext.run(() -> {
            TDAnalytics.track(name, paramsWithEventType(name, properties));
            if (isLog()) {
                Log.i(TAG, " track finished: " + name + " " + paramsWithEventType(name, properties));
            }
        });
    }

    // 不检查事件类型开关，直接上报
    public void trackGlobalEvent(String name, JSONObject properties) {
        // Still needs the master switch. Unlike track, it skips the listener, the session update
        // and the last-event reset.
        if (!isOn()) {
            return;
        }
        trackEvent(name, properties);
    }

    /**
     * Text of length two or less, such as "{}" or "[]", is tracked with an empty object. Malformed
     * longer text is only logged, and no event is sent.
     */
    public void track(String name, String propertyJson) {
        if (propertyJson != null && propertyJson.length() > 2) {
            try {
                final JSONObject jsonObject = new JSONObject(propertyJson);
                this.track(name, jsonObject);
            } catch (JSONException error) {
                Log.e(TAG, " track stringToJson fail: " + error.getLocalizedMessage());
            }
        } else {
            final JSONObject jsonObject = new JSONObject();
            this.track(name, jsonObject);
        }
    }

    public void trackFirstEvent(String name, JSONObject properties) {
        // Same gating and counter handling as track, but without the listener hook. The SDK
        // receives the event wrapped as a TDFirstEvent.
        if (!isOn() || !isEventOnWithType(getEventType(name))) return;
        AppContext.run(() -> {
            updateSessionTime();

            TDFirstEvent firstEvent = new TDFirstEvent(name, paramsWithEventType(name, properties));
            TDAnalytics.track(firstEvent);
            setLastEventSessionTime(0);

            if (isLog()) {
                Log.i(TAG, " trackFirstEvent finished: " + name + " " + paramsWithEventType(name, properties));
            }
        });
    }

    /**
     * Same length and parse rules as track(String, String).
     */
    public void trackFirstEvent(String name, String propertyJson) {
        if (propertyJson != null && propertyJson.length() > 2) {
            try {
                final JSONObject jsonObject = new JSONObject(propertyJson);
                this.trackFirstEvent(name, jsonObject);
            } catch (JSONException error) {
                Log.e(TAG, " trackFirstEvent stringToJson fail: " + error.getLocalizedMessage());
            }
        } else {
            final JSONObject jsonObject = new JSONObject();
            this.trackFirstEvent(name, jsonObject);
        }
    }

    /**
     * 上报可更新事件
     */
    public void trackUpdatableEvent(String name, JSONObject properties, String eventId) {
        // Same gating and counter handling as trackFirstEvent. eventId is handed to
        // TDUpdatableEvent together with the name and properties.
        if (!isOn() || !isEventOnWithType(getEventType(name))) return;
        AppContext.run(() -> {
            updateSessionTime();

            TDUpdatableEvent updatableEvent = new TDUpdatableEvent(name, paramsWithEventType(name, properties), eventId);
            TDAnalytics.track(updatableEvent);
            setLastEventSessionTime(0);

            if (isLog()) {
                Log.i(TAG, " trackUpdatableEvent finished: " + name + " " + paramsWithEventType(name, properties));
            }
        });
    }

    /**
     * 上报可更新事件
     */
    public void trackUpdatableEvent(String name, String propertyJson, String eventId) {
        // Same length and parse rules as the other string overloads, with eventId passed through
        // unchanged.
        if (propertyJson != null && propertyJson.length() > 2) {
            try {
                final JSONObject jsonObject = new JSONObject(propertyJson);
                this.trackUpdatableEvent(name, jsonObject, eventId);
            } catch (JSONException error) {
                Log.e(TAG, " trackUpdatableEvent stringToJson fail: " + error.getLocalizedMessage());
            }
        } else {
            final JSONObject jsonObject = new JSONObject();
            this.trackUpdatableEvent(name, jsonObject, eventId);
        }
    }

    /**
     * 上报可重写事件
     */
    public void trackOverWritableEvent(String name, JSONObject properties, String eventId) {
        // Same flow as trackUpdatableEvent, but wrapped as a TDOverWritableEvent.
        if (!isOn() || !isEventOnWithType(getEventType(name))) return;
        AppContext.run(() -> {
            updateSessionTime();

            TDOverWritableEvent overWritableEvent = new TDOverWritableEvent(name, paramsWithEventType(name, properties), eventId);
            TDAnalytics.track(overWritableEvent);
            setLastEventSessionTime(0);

            if (isLog()) {
                Log.i(TAG, " trackOverWritableEvent finished: " + name + " " + paramsWithEventType(name, properties));
            }
        });
    }

    /**
     * 上报可重写事件
     */
    public void trackOverWritableEvent(String name, String propertyJson, String eventId) {
        // Same length and parse rules, with eventId passed through unchanged.
        if (propertyJson != null && propertyJson.length() > 2) {
            try {
                final JSONObject jsonObject = new JSONObject(propertyJson);
                this.trackOverWritableEvent(name, jsonObject, eventId);
            } catch (JSONException error) {
                Log.e(TAG, " trackOverWritableEvent stringToJson fail: " + error.getLocalizedMessage());
            }
        } else {
            final JSONObject jsonObject = new JSONObject();
            this.trackOverWritableEvent(name, jsonObject, eventId);
        }
    }

    /**
     * Read straight from the SDK without checking isOn.
     */
    public TDPresetProperties getPresetProperty() {
        return TDAnalytics.getPresetProperties();
    }

    /* ---------------------------用户属性--------------------------- */
    @Override
    public void setUserProperty(JSONObject propertyInfo) {
        // User-property methods check only the master switch, never the event type, and do not
        // touch the session counters.
        if (!isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.userSet(propertyInfo);
            if (isLog()) {
                Log.i(TAG, " setUserProperty finished: " + propertyInfo);
            }
        });
    }

    /**
     * 设置用户属性
     * @param propertyJson 用户属性json字符串
     */
    public void setUserProperty(String propertyJson) {
        if (!isOn()) return;
        // Unlike the track overloads there is no length check. Empty or malformed text fails to
        // parse, is only logged, and nothing is set.
        try {
            final JSONObject jsonObject = new JSONObject(propertyJson);
            this.setUserProperty(jsonObject);
        } catch (JSONException error) {
            Log.e(TAG, " setUserProperty stringToJson fail: " + error.getLocalizedMessage());
        }
    }

    /**
     * Adds the given numeric amounts to existing user properties through TDAnalytics.userAdd,
     * posted through AppContext.run.
     */
    public void userAdd(JSONObject propertyInfo) {
        if (!isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.userAdd(propertyInfo);
            if (isLog()) {
                Log.i(TAG, " userAdd finished: " + propertyInfo);
            }
        });
    }

    /**
     * 数值类型属性累加
     * @param propertyJson 数值类型的属性json字符串
     */
    public void userAdd(String propertyJson) {
        if (!isOn()) return;
        try {
            final JSONObject jsonObject = new JSONObject(propertyJson);
            this.userAdd(jsonObject);
        } catch (JSONException error) {
            Log.e(TAG, " userAdd stringToJson fail: " + error.getLocalizedMessage());
        }
    }

    @Override
    public void unsetUserProperty(String... propertyNames) {
        if (!isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.userUnset(propertyNames);
            if (isLog()) {
                Log.i(TAG, " unsetUserProperty finished: " + Arrays.toString(propertyNames));
            }
        });
    }

    /**
     * 重置用户属性
     * @param propertyNameJson 用户属性名json字符串
     */
    public void unsetUserProperty(String propertyNameJson) {
        if (!isOn()) return;
        try {
            // Expects a JSON array of property names, each read with getString. An empty array
            // sends nothing.
            JSONArray jsonArray = new JSONArray(propertyNameJson);
            List<String> stringList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                stringList.add(jsonArray.getString(i));
            }
            if (!stringList.isEmpty()) {
                this.unsetUserProperty(stringList.toArray(new String[0]));
            }
        } catch (JSONException error) {
            Log.e(TAG, " unsetUserProperty stringToJson fail: " + error.getLocalizedMessage());
        }
    }

    /**
     * Appends to list-type user properties through TDAnalytics.userAppend.
     */
    public void userAppend(JSONObject propertyInfo) {
        if (!isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.userAppend(propertyInfo);
            if (isLog()) {
                Log.i(TAG, " userAppend finished: " + propertyInfo);
            }
        });
    }

    /**
     * 列表类型属性追加。
     * @param propertyJson 用户属性json字符串，列表类型的的属性。
     */
    public void userAppend(String propertyJson) {
        if (!isOn()) return;
        try {
            final JSONObject jsonObject = new JSONObject(propertyJson);
            this.userAppend(jsonObject);
        } catch (JSONException error) {
            Log.e(TAG, " userAppend stringToJson fail: " + error.getLocalizedMessage());
        }
    }

    @Override
    public void setOnceUserProperty(JSONObject propertyInfo) {
        // Unlike setUserProperty, this uses userSetOnce.
        if (!isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.userSetOnce(propertyInfo);
            if (isLog()) {
                Log.i(TAG, " setOnceUserProperty finished: " + propertyInfo);
            }
        });
    }

    /**
     * 单次设置用户属性。
     * @param propertyJson 用户属性json字符串
     */
    public void setOnceUserProperty(String propertyJson) {
        if (!isOn()) return;
        try {
            final JSONObject jsonObject = new JSONObject(propertyJson);
            this.setOnceUserProperty(jsonObject);
        } catch (JSONException error) {
            Log.e(TAG, " setOnceUserProperty stringToJson fail: " + error.getLocalizedMessage());
        }
    }

    /* ---------------------------公共属性--------------------------- */
    @Override
    public JSONObject getSuperProperty() {
        // Reads the SDK's current super properties without checking isOn.
        return TDAnalytics.getSuperProperties();
    }

    @Override
    public void setSuperProperty(JSONObject propertyInfo) {
        // No isOn check, unlike the user-property methods. This is why the session setters and
        // initThinkingData can update super properties.
        AppContext.run(() -> {
            TDAnalytics.setSuperProperties(propertyInfo);
            if (isLog()) {
                Log.i(TAG, " setSuperProperty finished: " + propertyInfo);
            }
        });
    }

    /**
     * Malformed text is only logged, and nothing is set.
     */
    public void setSuperProperty(String propertyJson) {
        try {
            final JSONObject jsonObject = new JSONObject(propertyJson);
            this.setSuperProperty(jsonObject);
        } catch (JSONException error) {
            Log.e(TAG, " setSuperProperty stringToJson fail: " + error.getLocalizedMessage());
        }
    }

    @Override
    public void unsetSuperProperty(String... propertyNames) {
        AppContext.run(() -> {
            // The SDK call takes one key at a time, so each name gets its own unset call.
            for (String key : propertyNames) {
                TDAnalytics.unsetSuperProperty(key);
                if (isLog()) {
                    Log.i(TAG, " unsetSuperProperty finished: " + key);
                }
            }
        });
    }

    @Override
    public void clearSuperProperty() {
        // Removes all super properties, including the session fields set at start, until something
        // sets them again.
        AppContext.run(() -> {
            TDAnalytics.clearSuperProperties();
            if (isLog()) {
                Log.i(TAG, " clearSuperProperty finished");
            }
        });
    }

    /* ---------------------------账号相关--------------------------- */
    @Override
    public String getDeviceId() {
        // Null from the SDK becomes "".
        String res = TDAnalytics.getDeviceId();
        return res != null ? res : "";
    }

    @Override
    public String getAccountId() {
        // Comes from local storage, not the SDK. In this class only login (non-empty id while on)
        // and logout write it.
        return UserPrefs.getStringForKey(mTa_account_id_key, "");
    }

    @Override
    public String getGuestId() {
        String res = TDAnalytics.getDistinctId();
        return res != null ? res : "";
    }

    @Override
    public void login(String accountID) {
        // Account-id listeners are notified before the isOn check, so they hear every call,
        // including empty ids and calls made while tracking is off.
        AppContext.run(() -> {
            mAccountIdEvents.notifyListeners(handler -> {
                handler.onAccountId(accountID);
            });
        });

        if (!this.isOn()) return;
        AppContext.run(() -> {
            // An empty id skips the SDK login, the login listeners and storage.
            if (!accountID.isEmpty()) {
                TDAnalytics.login(accountID);
                if (isLog()) {
                    Log.i(TAG, " login finished: " + accountID);
                }
                mLoginEvents.notifyListeners(handler -> {
                    handler.onLoggedIn(accountID);
                });
                UserPrefs.setStringForKey(mTa_account_id_key, accountID);
            }
        });
    }

    @Override
    public void logout() {
        // After the SDK logout and the listener calls, the stored account id is set to "", so
        // getAccountId returns "".
        if (!this.isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.logout();
            if (isLog()) {
                Log.i(TAG, " logout finished");
            }
            mLoginEvents.notifyListeners(ThinkingDataLoginHandler::onLoggedOut);
            UserPrefs.setStringForKey(mTa_account_id_key, "");
        });
    }

    /**
     * Forwards to TDAnalytics.userDelete, gated only by the master switch.
     */
    public void userDelete() {
        if (!this.isOn()) return;
        AppContext.run(() -> {
            TDAnalytics.userDelete();
            if (isLog()) {
                Log.i(TAG, " userDelete finished");
            }
        });
    }

    /**
     * Reports false until start supplies a control. Its answer gates almost every upload method
     * here.
     */
    public synchronized boolean isOn() {
        if (mControl != null) {
            return mControl.isOn();
        }

        return false;
    }

    /**
     * Reports false without a control. track and the other event methods pass it the type from
     * getEventType.
     */
    public boolean isEventOnWithType(String eventType) {
        if (mControl != null) {
            return mControl.isEventOnWithType(eventType);
        }

        return false;
    }

    public void setEnableTrackRevenue(boolean enable) {
        mEnableTrackRevenue = enable;
    }

    public boolean isEnableTrackRevenue() {
        return mEnableTrackRevenue;
    }

    public void setEnableTrackEventType(boolean enable) {
        mEnableTrackEventType = enable;
    }

    public boolean isEnableTrackEventType() {
        return mEnableTrackEventType;
    }

    /**
     * Without a control every name maps to "biz", the same type enableAutoTrack checks.
     */
    private String getEventType(String name) {
        if (mControl != null) {
            return mControl.getEventType(name);
        } else {
            return "biz";
        }
    }

    private JSONObject paramsWithEventType(String name, JSONObject properties) {
        // With the flag off, the caller's object (or null) is returned unchanged.
        if (!isEnableTrackEventType()) return properties;

        try {
            JSONObject params;
            if (properties == null) {
                params = new JSONObject();
            } else {
                // Works on a copy, so the caller's object is never changed. Example: {"level":3}
                // becomes {"level":3,"server_event_type":type}, and null becomes an object holding
                // only server_event_type.
                params = new JSONObject(properties.toString());
            }

            params.put("server_event_type", getEventType(name));
            return params;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to clone event parameters", e);
            // A failed copy or put returns null, and the event goes out with null properties.
            return null;
        }
    }

    /**
     * Passes straight to TDAnalytics.flush, with no isOn check.
     */
    public void flush() {
        TDAnalytics.flush();
    }

    /**
     * Login handlers receive onLoggedIn with the id, and onLoggedOut on logout.
     */
    public void addLoginEvent(ThinkingDataLoginHandler handler) {
        mLoginEvents.addListener(handler);
    }

    public void removeLoginEvent(ThinkingDataLoginHandler handler) {
        mLoginEvents.removeListener(handler);
    }

    /**
     * Account-id listeners receive onAccountId on every login call.
     */
    public void addAccountIdEvent(ThinkingDataAccountIdListener handler) {
        mAccountIdEvents.addListener(handler);
    }

    public void removeAccountIdEvent(ThinkingDataAccountIdListener handler) {
        mAccountIdEvents.removeListener(handler);
    }

    /**
     * Returns the listener supplied to start, or null before then.
     */
    public ThinkingDataListener getListener() {
        return mListener;
    }
}
