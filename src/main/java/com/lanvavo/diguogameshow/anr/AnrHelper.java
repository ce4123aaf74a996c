/*
 * Reads the ANR config, then brings up the shared AnrManager and offers static calls to query,
 * stop or fetch it. initializeAndStart drives the sequence: build the config from the collection
 * switch, per-source settings and API level, configure AnrLogger, initialize the manager, attach a
 * listener (a log-only default when none is given), then start. isRunning, stop and getManager
 * each reach the manager through AnrManager.getInstance with the given context.
 */
package com.lanvavo.diguogameshow.anr;

import android.content.Context;
import android.os.Build;

import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.baselink.monitor.MonitorManager;

/**
 * ANR 监控辅助类
 */
public class AnrHelper {

    private static final String PREFIX = "[BaseLinkAnrHelper] ";
    private static final String KEY_BL_ANR_WATCHDOG_OPEN = "bl_anr_watchdog_open";
    private static final String KEY_BL_ANR_SIGQUIT_OPEN = "bl_anr_sigquit_open";
    private static final String KEY_BL_ANR_EXITINFO_OPEN = "bl_anr_exitinfo_open";

    /**
     * 初始化并启动 ANR 监控
     *
     * @param context  应用上下文
     * @param listener ANR 检测回调（传 null 使用默认回调）
     * @return AnrManager 实例，可用于后续控制
     */
    public static AnrManager initializeAndStart(Context context, AnrListener listener) {
        // A null return means monitoring was not started: a null context here, every source
        // disabled below, or any exception during setup.
        if (context == null) {
            AnrLogger.e(PREFIX, "initializeAndStart: context is null");
            return null;
        }

        try {
            // 1. 加载配置
            AnrConfig config = loadAnrConfig(context);
            if (!config.watchdogEnabled && !config.sigquitEnabled && !config.exitInfoEnabled) {
                AnrLogger.d(PREFIX, "All ANR sources disabled, skip initialization");
                return null;
            }

            // 2. 获取 ANR 管理器实例
            AnrManager manager = AnrManager.getInstance(context);
            // Set before the config is logged, since AnrLogger.d is silent unless enabled;
            // loadAnrConfig copies logEnabled from createDefault, which is false, so this call
            // turns d/i/w output off.
            AnrLogger.setEnabled(config.logEnabled);
            AnrLogger.d(PREFIX, "ANR config created: " + config);

            // 3. 初始化监控
            manager.initialize(config);
            AnrLogger.d(PREFIX, "ANR Manager initialized");

            // 4. 设置回调
            if (listener != null) {
                manager.setListener(listener);
            } else {
                // 使用默认的 LOG 回调
                manager.setListener(new AnrListener() {
                    @Override
                    public void onAnrDetected(AnrData anrData) {
                        onDefaultAnrDetected(anrData);
                    }
                });
            }

            // 5. 启动监控
            manager.start();
            AnrLogger.d(PREFIX, "ANR monitoring started");

            return manager;

        } catch (Exception e) {
            AnrLogger.e(PREFIX, "Failed to initialize ANR monitoring", e);
            return null;
        }
    }

    static AnrConfig loadAnrConfig(Context context) {
        AnrConfig baseConfig = AnrConfig.createDefault();
        // The collection switch gates every source: when it is false, all three come out false and
        // initializeAndStart returns null. Otherwise each source reads its own setting key and
        // falls back to the createDefault value.
        boolean diagnoseEnabled = MonitorManager.isAnrCollectionEnabled(context);
        boolean watchdogEnabled = diagnoseEnabled
                && AppConfig.getGameFunctionSetting(context, KEY_BL_ANR_WATCHDOG_OPEN, baseConfig.watchdogEnabled);
        boolean sigquitEnabled = diagnoseEnabled
                && AppConfig.getGameFunctionSetting(context, KEY_BL_ANR_SIGQUIT_OPEN, baseConfig.sigquitEnabled);
        // ExitInfo also needs API 30 (R) or higher; on API 29 with collection enabled and the
        // setting true it is still false, and short-circuiting skips the setting lookup.
        boolean exitInfoEnabled = diagnoseEnabled
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && AppConfig.getGameFunctionSetting(context, KEY_BL_ANR_EXITINFO_OPEN, baseConfig.exitInfoEnabled);
        return AnrConfig.builder()
                .watchdogTimeoutMs(baseConfig.watchdogTimeoutMs)
                .watchdogEnabled(watchdogEnabled)
                .watchdogDedupeWindowMs(baseConfig.watchdogDedupeWindowMs)
                .sigquitEnabled(sigquitEnabled)
                .exitInfoEnabled(exitInfoEnabled)
                .logEnabled(baseConfig.logEnabled)
                .build();
    }

    /**
     * 默认的 ANR 检测回调
     */
    private static void onDefaultAnrDetected(AnrData anrData) {
        if (anrData == null) {
            AnrLogger.w(PREFIX, "onDefaultAnrDetected: anrData is null");
            return;
        }

        AnrLogger.w(PREFIX, "========================================");
        AnrLogger.w(PREFIX, "ANR DETECTED");
        AnrLogger.w(PREFIX, "========================================");
        // A null type prints as unknown; the other fields are concatenated as they are, so a null
        // value prints as null.
        AnrLogger.w(PREFIX, "Type: " + (anrData.type != null ? anrData.type.getName() : "unknown"));
        AnrLogger.w(PREFIX, "Reason: " + anrData.anrReason);
        AnrLogger.w(PREFIX, "Duration: " + anrData.duration + "ms");
        AnrLogger.w(PREFIX, "Package: " + anrData.packageName);
        AnrLogger.w(PREFIX, "App Version: " + anrData.appVersion);
        AnrLogger.w(PREFIX, "Device: " + anrData.deviceBrand + " " + anrData.deviceModel);
        AnrLogger.w(PREFIX, "API Level: " + anrData.apiLevel);
        AnrLogger.w(PREFIX, "Perceivable: " + anrData.isPerceivable);
        AnrLogger.w(PREFIX, "========================================");
        if (anrData.stackTrace != null && !anrData.stackTrace.isEmpty()) {
            AnrLogger.w(PREFIX, "Stack Trace:");
            String[] lines = anrData.stackTrace.split("\n");
            for (int i = 0; i < Math.min(lines.length, 20); i++) {
                AnrLogger.w(PREFIX, "  " + lines[i]);
            }
            if (lines.length > 20) {
                AnrLogger.w(PREFIX, "  ... (" + (lines.length - 20) + " more lines)");
            }
        }
    }

    /**
     * 检查 ANR 监控是否正在运行
     *
     * @param context 应用上下文
     * @return true 表示监控正在运行
     */
    public static boolean isRunning(Context context) {
        try {
            AnrManager manager = AnrManager.getInstance(context);
            // Any exception from getInstance or isRunning is logged and reported as not running.
            return manager != null && manager.isRunning();
        } catch (Exception e) {
            AnrLogger.e(PREFIX, "Failed to check ANR status", e);
            return false;
        }
    }

    /**
     * 停止 ANR 监控
     *
     * @param context 应用上下文
     * @return true 表示停止成功
     */
    public static boolean stop(Context context) {
        try {
            AnrManager manager = AnrManager.getInstance(context);
            // Returns true only when the manager was running and stop returned without throwing; a
            // manager that is not running gives false.
            if (manager != null && manager.isRunning()) {
                manager.stop();
                AnrLogger.d(PREFIX, "ANR monitoring stopped");
                return true;
            }
            return false;
        } catch (Exception e) {
            AnrLogger.e(PREFIX, "Failed to stop ANR monitoring", e);
            return false;
        }
    }

    /**
     * 获取 ANR 管理器实例（高级用户）
     *
     * @param context 应用上下文
     * @return AnrManager 实例
     */
    public static AnrManager getManager(Context context) {
        // Unlike the other helpers, exceptions from getInstance are not caught here and reach the
        // caller.
        return AnrManager.getInstance(context);
    }
}
