/*
 * Reports memory pressure as app-exception events. A ComponentCallbacks2 is registered on the
 * application; onLowMemory, and onTrimMemory at TRIM_MEMORY_RUNNING_CRITICAL, each build an event
 * from ExceptionMonitor's snapshot with exception_type low_memory. The last report time is kept in
 * SharedPreferences and saved only after a successful dispatch. While ExceptionMonitor's dedupe
 * window lasts, that time suppresses further reports, including after a process restart.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Map;

/**
 * 系统内存压力监控：监听 onTrimMemory(RUNNING_CRITICAL) 与 onLowMemory。
 */
class LowMemoryMonitor {

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";
    private static final String PREFS_NAME_LOW_MEMORY = "baselink_monitor_low_memory";
    private static final String KEY_REPORTED_LOW_MEMORY_TIME = "reported_low_memory_time";
    private static final String EXCEPTION_TYPE_LOW_MEMORY = "low_memory";

    /**
     * There is no guard here: each call registers another callback object, so this relies on
     * ExceptionMonitor.init running once.
     */
    static synchronized void init(Application app) {
        initMemoryWarningObserver(app);
    }

    private static void initMemoryWarningObserver(final Application app) {
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onLowMemory() {
                // The switch is checked again on each event, so a later configureCollection can
                // silence reports without unregistering.
                if(!ExceptionMonitor.isLowMemoryCollectionEnabled()) {
                    return;
                }
                reportLowMemoryEvent(app, "LowMemory", "System onLowMemory invoked", "Low Memory warning received (onLowMemory)");
            }

            @Override
            public void onTrimMemory(int level) {
                // 仅处理 TRIM_MEMORY_RUNNING_CRITICAL。
                if(!ExceptionMonitor.isLowMemoryCollectionEnabled()) {
                    return;
                }
                // Other trim levels are ignored.
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    reportLowMemoryEvent(
                            app,
                            "TrimMemoryWarning",
                            "System onTrimMemory level: " + level,
                            "Critical Low Memory warning received: level=" + level
                    );
                }
            }
        });
    }

    private static void reportLowMemoryEvent(Application app, String exceptionName, String exceptionReason, String logMessage) {
        // Deduplication runs before logging, so a suppressed event leaves no log line.
        if (isInLowMemoryDedupWindow(app)) {
            return;
        }
        logW(logMessage);
        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();
        properties.put("exception_type", EXCEPTION_TYPE_LOW_MEMORY);
        properties.put("exception_name", exceptionName);
        properties.put("exception_reason", exceptionReason);
        // The time is saved only when track did not throw; after a failed track, the next event
        // tries again.
        if (ExceptionMonitor.dispatchEvent(MonitorEventConstant.APP_EXCEPTION, properties)) {
            saveLowMemoryReportTime(app);
        }
    }

    private static boolean isInLowMemoryDedupWindow(Application app) {
        if (app == null) {
            return false;
        }
        SharedPreferences sp = app.getSharedPreferences(PREFS_NAME_LOW_MEMORY, Context.MODE_PRIVATE);
        long lastReportedAt = sp.getLong(KEY_REPORTED_LOW_MEMORY_TIME, 0L);
        // A missing key reads as 0, so the difference is huge and the first event is reported.
        // With a one-hour window, an event 30 minutes after a report gives 1,800,000 < 3,600,000,
        // so it is suppressed.
        return System.currentTimeMillis() - lastReportedAt < ExceptionMonitor.getLowMemoryDedupeWindowMs();
    }

    private static void saveLowMemoryReportTime(Application app) {
        if (app == null) {
            return;
        }
        SharedPreferences sp = app.getSharedPreferences(PREFS_NAME_LOW_MEMORY, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next dedupe check already sees the new time.
        sp.edit().putLong(KEY_REPORTED_LOW_MEMORY_TIME, System.currentTimeMillis()).apply();
    }

    private static void logW(String msg) {
        Log.w(TAG, PREFIX + msg);
    }

}
