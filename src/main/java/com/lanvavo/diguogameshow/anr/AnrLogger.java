/*
 * Writes ANR module logs under one fixed tag with a caller-supplied prefix. d, i and w are gated
 * by a process-wide switch, while both e overloads always write.
 */
package com.lanvavo.diguogameshow.anr;

import android.util.Log;

/**
 * ANR 模块内部日志工具
 * <p>
 * 说明：
 * - d/i/w 仅在启用后打印（默认关闭）
 * - e 始终打印
 */
public final class AnrLogger {
    private static final String TAG = "FunGameShow";

    /**
     * Volatile, so a setEnabled call on one thread is seen by logging calls on other threads; it
     * stays false until setEnabled(true).
     */
    private static volatile boolean sEnabled = false;

    private AnrLogger() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void d(String prefix, String message) {
        if (sEnabled) {
            Log.d(TAG, prefix + message);
        }
    }

    public static void i(String prefix, String message) {
        if (sEnabled) {
            Log.i(TAG, prefix + message);
        }
    }

    public static void w(String prefix, String message) {
        if (sEnabled) {
            Log.w(TAG, prefix + message);
        }
    }

    public static void e(String prefix, String message) {
        Log.e(TAG, prefix + message);
    }

    public static void e(String prefix, String message, Throwable cause) {
        Log.e(TAG, prefix + message, cause);
    }
}
