/*
 * Reports Java and native crashes as "dg_app_exception" events through ExceptionMonitor. init
 * installs a default uncaught-exception handler and then replays any pending native crash record
 * read from NativeCrashMonitor. The Java handler always hands the throwable on afterwards, either
 * to the previously installed handler or by killing the process. A native record is cleared only
 * when handleNativeCrashUploadSuccess receives a non-empty native_crash_report_key. Until then the
 * record is dispatched again on each sync.
 */
package com.melteno.baselink.monitor;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

class CrashMonitor {
    private static final String EXCEPTION_TYPE_CRASH = "crash";
    private static final String EXCEPTION_TYPE_NATIVE_CRASH = "native_crash";
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";

    /**
     * The handler that was installed before this one; the crash is forwarded to it after
     * reporting.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    static synchronized void init() {
        initCrashHandler();
        syncPendingNativeCrashRecord();
    }

    private static void initCrashHandler() {
        sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Both paths end the same way, so a failure while reporting is swallowed and the original
        // throwable still reaches the previous handler. When there is no previous handler, the
        // process is killed and exits with status 10.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                logE("UncaughtException triggered on thread: " + thread.getName(), throwable);
                handleCrashAndReport(thread, throwable);
            } catch (Throwable thr) {
                if (sDefaultHandler != null) {
                    sDefaultHandler.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
                return;
            }

            if (sDefaultHandler != null) {
                sDefaultHandler.uncaughtException(thread, throwable);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    /**
     * Does nothing when crash collection is disabled. It runs on the crashing thread before the
     * crash is forwarded.
     */
    private static void handleCrashAndReport(Thread thread, Throwable throwable) {
        if (!ExceptionMonitor.isCrashCollectionEnabled()) {
            logI("crash 采集已关闭，忽略 Java crash 上报");
            return;
        }
        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();

        String stackTrace = ExceptionMonitor.truncateStackTrace(Log.getStackTraceString(throwable));
        properties.put("exception_type", EXCEPTION_TYPE_CRASH);
        properties.put("exception_name", throwable.getClass().getName());
        properties.put("exception_reason", formatReason(throwable));
        properties.put("exception_stacktrace", stackTrace);

        ExceptionMonitor.putStackBrief(properties, stackTrace);
        properties.put("thread_name", thread.getName());
        logI("准备上报异常事件，type=" + EXCEPTION_TYPE_CRASH + ", thread=" + thread.getName());
        ExceptionMonitor.dispatchEvent("dg_app_exception", properties);
        logI("异常事件已提交到 BaseLinkAnalytics，type=" + EXCEPTION_TYPE_CRASH);
    }

    /**
     * Returns early when collection is disabled or no pending record exists. The record is left in
     * place here and is removed only by the upload-success callback.
     */
    static void syncPendingNativeCrashRecord() {
        if (!ExceptionMonitor.isCrashCollectionEnabled()) {
            return;
        }
        JSONObject data = NativeCrashMonitor.readPendingCrashRecord();
        if (data == null) {
            return;
        }

        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();
        // The persisted UI trail is attached only when non-empty and is cleared together with the
        // native record.
        String uiTrailSnapshot = UITrailHelp.getPersistedCrashTrailSnapshot();
        if (!TextUtils.isEmpty(uiTrailSnapshot)) {
            properties.put("ui_trail", uiTrailSnapshot);
        }

        // Missing fields fall back to "UNKNOWN" or 0, so a partial record still produces an event.
        String signalName = data.optString("signal_name", "UNKNOWN");
        int signalNumber = data.optInt("signal_number", 0);
        int signalCode = data.optInt("signal_code", 0);
        long faultAddress = data.optLong("fault_address", 0L);
        long nativeTimestamp = data.optLong("timestamp_ms", 0L);
        int nativeProcessId = data.optInt("process_id", 0);
        int nativeThreadId = data.optInt("thread_id", 0);
        // The stack field carries these three values as text, for example "fault_address=0,
        // process_id=123, thread_id=456".
        String stackTrace = ExceptionMonitor.truncateStackTrace(
                "fault_address=" + faultAddress
                        + ", process_id=" + nativeProcessId
                        + ", thread_id=" + nativeThreadId
        );

        properties.put("exception_type", EXCEPTION_TYPE_NATIVE_CRASH);
        properties.put("exception_name", signalName);
        properties.put("exception_reason", "native signal " + signalName + "(" + signalNumber + "), code=" + signalCode);
        properties.put("exception_stacktrace", stackTrace);
        ExceptionMonitor.putStackBrief(properties, stackTrace);
        properties.put("thread_name", "native_tid_" + nativeThreadId);
        properties.put("native_signal_number", signalNumber);
        properties.put("native_signal_code", signalCode);
        properties.put("native_fault_address", faultAddress);
        properties.put("native_crash_timestamp", nativeTimestamp);
        properties.put("native_process_id", nativeProcessId);
        properties.put("native_thread_id", nativeThreadId);
        // Built from timestamp, signal number and thread id. Example: 5000, 7 and 456 give
        // "5000|7|456".
        properties.put("native_crash_report_key", buildNativeCrashReportKey(data));

        logI("发现待上报 native crash，signal=" + signalName + ", tid=" + nativeThreadId);
        boolean requested = ExceptionMonitor.dispatchEvent("dg_app_exception", properties);
        if (requested) {
            logI("native crash 已请求 BaseLinkAnalytics.track，等待上传成功回调");
        }
    }

    /**
     * info must be non-null. The key is only checked for being non-empty and is not compared with
     * the stored record before clearing.
     */
    static void handleNativeCrashUploadSuccess(JSONObject info) {
        String reportKey = info.optString("native_crash_report_key", "");
        if (TextUtils.isEmpty(reportKey)) {
            return;
        }
        NativeCrashMonitor.clearPendingCrashRecord();
        UITrailHelp.clearPersistedCrashTrail();
        logI("native crash 上传成功，已清理本地记录，key=" + reportKey);
    }

    private static String buildNativeCrashReportKey(JSONObject data) {
        if (data == null) {
            return "";
        }
        return data.optLong("timestamp_ms", 0L)
                + "|"
                + data.optInt("signal_number", 0)
                + "|"
                + data.optInt("thread_id", 0);
    }

    /**
     * A null message is replaced by a fixed fallback text.
     */
    private static String formatReason(Throwable throwable) {
        if (throwable.getMessage() != null) return throwable.getMessage();
        return "Unknown Crash reason";
    }

    private static void logI(String message) {
        Log.i(TAG, PREFIX + message);
    }

    private static void logE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }
}
