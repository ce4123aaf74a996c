/*
 * Public entry point for the monitors. It reads the switches and the dedupe window through
 * AppConfig.getGameFunctionSetting and pushes them into ExceptionMonitor. It then starts, in
 * order, the native crash handler, the UI trail, ExceptionMonitor and the ANR sync.
 * configureCollection must run before ExceptionMonitor.init, because init reads the switches once.
 * NativeCrashMonitor.init runs before hasPendingCrashRecord is asked. Copies of the switches are
 * also kept here to gate the public ANR sync.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.content.Context;

import com.lanvavo.diguogameshow.AppConfig;

public class MonitorManager {
    private static final String KEY_BL_CRASH_OPEN = "bl_crash_open";
    private static final String KEY_BL_ANR_OPEN = "bl_anr_open";
    private static final String KEY_BL_LOW_MEMORY_OPEN = "bl_low_memory_open";
    private static final String KEY_BL_LOW_MEMORY_DEDUPE_SECONDS = "bl_low_memory_dedupe_seconds";
    private static final boolean DEFAULT_CRASH_COLLECTION_ENABLED = true;
    private static final boolean DEFAULT_ANR_COLLECTION_ENABLED = true;
    private static final boolean DEFAULT_LOW_MEMORY_COLLECTION_ENABLED = false;
    private static final long DEFAULT_LOW_MEMORY_DEDUPE_SECONDS = 60 * 60L;
    /**
     * These copies match ExceptionMonitor's after init. Before init, syncPendingAnrRecords sees
     * the defaults, but ExceptionMonitor's own initialized check still stops it.
     */
    private static boolean sCrashCollectionEnabled = DEFAULT_CRASH_COLLECTION_ENABLED;
    private static boolean sAnrCollectionEnabled = DEFAULT_ANR_COLLECTION_ENABLED;
    private static boolean sLowMemoryCollectionEnabled = DEFAULT_LOW_MEMORY_COLLECTION_ENABLED;

    public static void init(Context context, IExceptionListener listener) {
        Application app = resolveApplication(context);
        // A null context, or one without an Application, leaves everything unconfigured.
        if(app == null) {
            return;
        }
        sCrashCollectionEnabled = loadCollectionEnabled(app, KEY_BL_CRASH_OPEN, DEFAULT_CRASH_COLLECTION_ENABLED);
        sAnrCollectionEnabled = loadCollectionEnabled(app, KEY_BL_ANR_OPEN, DEFAULT_ANR_COLLECTION_ENABLED);
        sLowMemoryCollectionEnabled = loadCollectionEnabled(app, KEY_BL_LOW_MEMORY_OPEN, DEFAULT_LOW_MEMORY_COLLECTION_ENABLED);
        ExceptionMonitor.configureCollection(
                sCrashCollectionEnabled,
                sLowMemoryCollectionEnabled,
                sAnrCollectionEnabled
        );
        ExceptionMonitor.configureLowMemoryDedupeWindowMs(resolveLowMemoryDedupeWindowMs(app));
        if (sCrashCollectionEnabled) {
            NativeCrashMonitor.init(app);
        }
        // When all three switches are off, neither UITrailHelp nor ExceptionMonitor is
        // initialized, so no event is ever sent.
        if(hasAnyCollectionEnabled()) {
            // The second argument is true only when crash collection is on and a native crash
            // record is waiting.
            UITrailHelp.init(app, sCrashCollectionEnabled && NativeCrashMonitor.hasPendingCrashRecord());
            ExceptionMonitor.init(app, listener);
            if (sAnrCollectionEnabled) {
                ExceptionMonitor.syncPendingAnrRecords();
            }
        }
    }

    /**
     * 同步上次未上报的 ANR 记录。
     */
    public static void syncPendingAnrRecords() {
        if (!sAnrCollectionEnabled) {
            return;
        }
        ExceptionMonitor.syncPendingAnrRecords();
    }

    /**
     * 读取 ANR 采集开关配置。
     */
    public static boolean isAnrCollectionEnabled(Context context) {
        // Reads the setting again on each call, apart from init, so the result can differ from the
        // copy cached in sAnrCollectionEnabled.
        return loadCollectionEnabled(context, KEY_BL_ANR_OPEN, DEFAULT_ANR_COLLECTION_ENABLED);
    }

    private static boolean hasAnyCollectionEnabled() {
        return sCrashCollectionEnabled || sAnrCollectionEnabled || sLowMemoryCollectionEnabled;
    }

    private static boolean loadCollectionEnabled(Context context, String key, boolean defaultValue) {
        return AppConfig.getGameFunctionSetting(context, key, defaultValue);
    }

    private static long resolveLowMemoryDedupeWindowMs(Context context) {
        float configuredSeconds = AppConfig.getGameFunctionSetting(
                context,
                KEY_BL_LOW_MEMORY_DEDUPE_SECONDS,
                (float) DEFAULT_LOW_MEMORY_DEDUPE_SECONDS
        );
        // A zero or negative setting falls back to 3600 s; 90.5 s gives 90,500 ms. The cast to
        // long drops any fraction of a millisecond.
        float seconds = configuredSeconds <= 0 ? DEFAULT_LOW_MEMORY_DEDUPE_SECONDS : configuredSeconds;
        return (long) (seconds * 1000);
    }

    private static Application resolveApplication(Context context) {
        if (context == null) {
            return null;
        }
        // The application context is preferred; the context itself is used only when it is already
        // an Application.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            return (Application) appContext;
        }
        if (context instanceof Application) {
            return (Application) context;
        }
        return null;
    }
}
