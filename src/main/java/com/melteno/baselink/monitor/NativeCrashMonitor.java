/*
 * Wraps the native crash handler through JNI. init installs it with a record file in the app's
 * files directory; the other methods read, check or clear a pending record. Those three catch
 * every Throwable and log it, so a missing library only gives null, false or a no-op.
 */
package com.melteno.baselink.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * 原生崩溃记录的安装、读取与清理。
 */
final class NativeCrashMonitor {

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkNativeCrash] ";
    private static final String CRASH_RECORD_FILE = "baselink_native_crash_v1.bin";

    private static boolean sInstalled;

    private NativeCrashMonitor() {
    }

    static synchronized void init(Context context) {
        // sInstalled is set only after nativeInstall returns, so after a missing-library failure a
        // later call tries again.
        if (sInstalled || context == null) {
            return;
        }
        String crashRecordPath = new File(context.getFilesDir(), CRASH_RECORD_FILE).getAbsolutePath();
        try {
            nativeInstall(crashRecordPath);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, PREFIX + "native library missing, native crash handler not installed", e);
            return;
        }
        sInstalled = true;
        Log.i(TAG, PREFIX + "native crash handler installed");
    }

    /**
     * Returns null when there is no record, the record is empty, or it is not valid JSON.
     */
    static JSONObject readPendingCrashRecord() {
        try {
            String json = nativeReadPendingRecord();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return new JSONObject(json);
        } catch (Throwable t) {
            Log.e(TAG, PREFIX + "读取 native crash 记录失败", t);
            return null;
        }
    }

    /**
     * The record is not parsed here, so an invalid-JSON record counts as pending even though
     * readPendingCrashRecord returns null for it.
     */
    static boolean hasPendingCrashRecord() {
        try {
            String json = nativeReadPendingRecord();
            return !TextUtils.isEmpty(json);
        } catch (Throwable t) {
            Log.e(TAG, PREFIX + "检查 native crash 记录失败", t);
            return false;
        }
    }

    static void clearPendingCrashRecord() {
        try {
            nativeClearPendingRecord();
        } catch (Throwable t) {
            Log.e(TAG, PREFIX + "清理 native crash 记录失败", t);
        }
    }

    private static native void nativeInstall(String crashRecordPath);

    private static native String nativeReadPendingRecord();

    private static native void nativeClearPendingRecord();
}
