/*
 * Collects and reports exception events for the monitor package. It holds the collection switches
 * and the application set once by init, builds a common snapshot of device state, sends each event
 * through BaseLinkAnalytics.track, and then passes the event to an optional listener. init also
 * registers an upload callback, so that after ANR or app-exception events are uploaded,
 * AnrSyncMonitor or CrashMonitor is told. configureCollection must run before init, because init
 * reads the switches once to decide which monitors to start. Small helpers cut long stack traces
 * and build a three-line stack brief.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.melteno.baselink.analytics.BaseLinkAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * BaseLink 异常数据上报
 */
public class ExceptionMonitor {

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";
    /**
     * Characters kept by truncateStackTrace before the suffix is appended, so a cut trace is 8192
     * characters plus the suffix length.
     */
    private static final int STACKTRACE_MAX_LENGTH = 8192;
    private static final String STACKTRACE_TRUNCATED_SUFFIX = "\n...[truncated by BaseLink]";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; used whenever no positive window is configured.
     */
    private static final long DEFAULT_LOW_MEMORY_DEDUPE_WINDOW_MS = 60 * 60 * 1000L;
    private static Application sApp;
    private static IExceptionListener sListener;
    /**
     * Set only at the end of a successful init; it blocks a second init and gates
     * syncPendingAnrRecords.
     */
    private static boolean sIsInitialized = false;
    private static boolean sCrashCollectionEnabled = true;
    private static boolean sLowMemoryCollectionEnabled = false;
    private static boolean sAnrCollectionEnabled = true;
    private static long sLowMemoryDedupeWindowMs = DEFAULT_LOW_MEMORY_DEDUPE_WINDOW_MS;

    /**
     * Only writes the flags. Monitors that init has already started are not stopped; later changes
     * reach only code that reads the getters on each event, such as the low-memory callback and
     * syncPendingAnrRecords.
     */
    static synchronized void configureCollection(boolean crashEnabled, boolean lowMemoryEnabled, boolean anrEnabled) {
        sCrashCollectionEnabled = crashEnabled;
        sLowMemoryCollectionEnabled = lowMemoryEnabled;
        sAnrCollectionEnabled = anrEnabled;
    }

    static synchronized void configureLowMemoryDedupeWindowMs(long dedupeWindowMs) {
        // A zero or negative window falls back to the default, so 0 becomes 3,600,000 ms.
        sLowMemoryDedupeWindowMs = dedupeWindowMs > 0 ? dedupeWindowMs : DEFAULT_LOW_MEMORY_DEDUPE_WINDOW_MS;
    }

    /**
     * 设置后台发送的异常信息的监听，仅用于扩展，应避免在这里执行耗时操作
     * @param listener
     */
    public static synchronized void init(Application app, IExceptionListener listener) {
        // A repeat call is ignored, so the app and listener from the first successful call stay. A
        // null app leaves the monitor uninitialized, so a later call can still succeed.
        if (sIsInitialized || app == null) {
            return;
        }

        sApp = app;
        sListener = listener;

        // Registered before any monitor starts, so uploads of events raised during startup are
        // still routed back.
        BaseLinkAnalytics.setOnEventUploadListener(ExceptionMonitor::handleUploadedEvent);

        if (sCrashCollectionEnabled) {
            CrashMonitor.init();
        }
        if (sLowMemoryCollectionEnabled) {
            LowMemoryMonitor.init(app);
        }

        // Set only after the chosen monitors are started.
        sIsInitialized = true;
        logI("BaseLink ExceptionMonitor initialized.");
    }

    /**
     * 同步上次未上报的 ANR 记录。
     */
    public static synchronized void syncPendingAnrRecords() {
        // ANR collection must be on and init must have completed.
        if (!sAnrCollectionEnabled || !sIsInitialized || sApp == null) {
            return;
        }
        AnrSyncMonitor.syncPendingAnrRecords();
    }

    static Application getApp() {
        return sApp;
    }

    static boolean isCrashCollectionEnabled() {
        return sCrashCollectionEnabled;
    }

    static boolean isLowMemoryCollectionEnabled() {
        return sLowMemoryCollectionEnabled;
    }

    static long getLowMemoryDedupeWindowMs() {
        return sLowMemoryDedupeWindowMs;
    }

    static boolean isAnrCollectionEnabled() {
        return sAnrCollectionEnabled;
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own keys. ui_trail is added
     * only when non-empty, and priority is always URGENT. Before init sApp is null, and the memory
     * helpers then report 0.
     */
    static Map<String, Object> collectSnapshotProperties() {
        Map<String, Object> props = new HashMap<>();
        props.put("app_state", SnapshotCollector.getAppState());
        props.put("cpu_usage_app", SnapshotCollector.getAppCpuUsage());
        props.put("cpu_usage_sys", SnapshotCollector.getSysCpuUsage());
        props.put("memory_usage_mb", SnapshotCollector.getAppMemoryUsageMB(sApp));
        props.put("available_memory_mb", SnapshotCollector.getAvailableMemoryMB(sApp));
        String uiTrailSnapshot = UITrailHelp.getUITrailSnapshot();
        if (!TextUtils.isEmpty(uiTrailSnapshot)) {
            props.put("ui_trail", uiTrailSnapshot);
        }
        props.put("priority", "URGENT");
        return props;
    }

    /**
     * Tracking and listener notification are independent. The listener is called even when track
     * throws, and the return value reflects only track. LowMemoryMonitor uses true to record its
     * report time. With null properties, track receives an empty JSON object and the listener
     * receives null.
     */
    static boolean dispatchEvent(String eventName, Map<String, Object> properties) {
        Object uiTrail = properties != null ? properties.get("ui_trail") : null;
        if (uiTrail instanceof String && !TextUtils.isEmpty((String) uiTrail)) {
            logI("异常事件携带 ui_trail，event=" + eventName + ", ui_trail=" + uiTrail);
        } else {
            logI("异常事件未携带 ui_trail，event=" + eventName);
        }
        boolean trackSuccess;
        try {
            BaseLinkAnalytics.track(eventName, toJsonObject(properties));
            trackSuccess = true;
        } catch (Throwable t) {
            logE("BaseLinkAnalytics.track failed", t);
            trackSuccess = false;
        }
        notifyListener(eventName, properties);
        return trackSuccess;
    }

    private static void notifyListener(String eventName, Map<String, Object> properties) {
        // Reads the field once into a local. Any exception from the listener is logged and
        // swallowed, so it cannot break reporting.
        IExceptionListener listener = sListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onExceptionCaptured(eventName, properties);
        } catch (Throwable t) {
            logE("IExceptionListener.onExceptionCaptured threw an exception", t);
        }
    }

    /**
     * A null map is ignored, and the brief is stored only when it is non-empty.
     */
    static void putStackBrief(Map<String, Object> properties, String stacktrace) {
        if (properties == null) {
            return;
        }

        String stackBrief = buildStackBrief(stacktrace);
        if (!TextUtils.isEmpty(stackBrief)) {
            properties.put(MonitorEventConstant.STACK_BRIEF, stackBrief);
        }
    }

    /**
     * Upload callback from BaseLinkAnalytics, routed by event name. Other names and null
     * properties are ignored.
     */
    private static void handleUploadedEvent(String eventName, JSONObject properties) {
        if (properties == null) {
            return;
        }
        if (MonitorEventConstant.ANR.equals(eventName)) {
            AnrSyncMonitor.handleAnrUploadSuccess(properties);
        } else if (MonitorEventConstant.APP_EXCEPTION.equals(eventName)) {
            CrashMonitor.handleNativeCrashUploadSuccess(properties);
        }
    }

    /**
     * Null gives an empty string, and traces of at most 8192 characters are returned unchanged. A
     * 10,000-character trace becomes its first 8192 characters plus the suffix.
     */
    static String truncateStackTrace(String stacktrace) {
        if (stacktrace == null) {
            return "";
        }
        if (stacktrace.length() <= STACKTRACE_MAX_LENGTH) {
            return stacktrace;
        }
        return stacktrace.substring(0, STACKTRACE_MAX_LENGTH) + STACKTRACE_TRUNCATED_SUFFIX;
    }

    private static JSONObject toJsonObject(Map<String, Object> properties) {
        JSONObject jsonObject = new JSONObject();
        if (properties == null || properties.isEmpty()) {
            return jsonObject;
        }

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            try {
                // Each entry is put on its own, so an entry that JSONObject.put rejects is dropped
                // without losing the rest.
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (Throwable ignored) {
            }
        }
        return jsonObject;
    }

    /**
     * Empty input gives an empty string, which putStackBrief then skips.
     */
    private static String buildStackBrief(String stacktrace) {
        if (TextUtils.isEmpty(stacktrace)) {
            return "";
        }

        // Lines are split on newline, trimmed, and blank lines skipped; the first three remaining
        // lines are joined with " | ". For example, "E: x\n\tat a.B(B.java:1)\n\n\tat
        // c.D(D.java:2)\n\tat e.F" gives "E: x | at a.B(B.java:1) | at c.D(D.java:2)".
        String[] lines = stacktrace.split("\n");
        StringBuilder briefBuilder = new StringBuilder();
        int appendedCount = 0;
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }

            String normalized = line.trim();
            if (normalized.isEmpty()) {
                continue;
            }

            if (briefBuilder.length() > 0) {
                briefBuilder.append(" | ");
            }
            briefBuilder.append(normalized);
            appendedCount++;
            if (appendedCount >= 3) {
                break;
            }
        }
        return briefBuilder.toString();
    }

    private static void logI(String msg) {
        Log.i(TAG, PREFIX + msg);
    }

    private static void logE(String msg, Throwable t) {
        Log.e(TAG, PREFIX + msg, t);
    }
}
