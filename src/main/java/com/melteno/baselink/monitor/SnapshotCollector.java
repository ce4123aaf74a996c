/*
 * Static helpers that supply values for ExceptionMonitor's snapshot. The memory helpers return 0
 * for a null context, a missing ActivityManager or any thrown Throwable, so building a snapshot
 * does not fail on them. The foreground flag is set from outside through setAppForeground.
 */
package com.melteno.baselink.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

// 快照采集工具类
public class SnapshotCollector {
    /**
     * Starts false, so getAppState reports background until set.
     */
    private static boolean sAppForeground;

    public static void setAppForeground(boolean appForeground) {
        sAppForeground = appForeground;
    }

    public static String getAppState() {
        return sAppForeground ? "foreground" : "background";
    }

    public static float getAvailableMemoryMB(Context context) {
        if (context == null) {
            return 0f;
        }
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return 0f;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes, and dividing by 1,048,576 gives MB: 2,147,483,648 bytes gives
            // 2048.0.
            return (float) (memoryInfo.availMem / 1_048_576d);
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    public static float getAppMemoryUsageMB(Context context) {
        if (context == null) {
            return 0f;
        }
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return 0f;
            }
            Debug.MemoryInfo[] memoryInfos =
                    activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            if (memoryInfos == null || memoryInfos.length == 0) {
                return 0f;
            }
            // Total PSS 单位为 KB，换算为 MB。
            return memoryInfos[0].getTotalPss() / 1024f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    public static float getAppCpuUsage() {
        // TODO: 需要实现应用CPU占用的计算逻辑
        return 0f;
    }

    public static float getSysCpuUsage() {
        // TODO: 需要实现系统CPU占用的计算逻辑
        return 0f;
    }
}
