/*
 * Turns the ANR records stored by AnrManager into "dg_anr_event" events and sends each record
 * once. Two newline-joined key lists in SharedPreferences track progress. The queued list holds
 * keys whose event was dispatched, and the reported list holds keys confirmed by
 * handleAnrUploadSuccess via the event's anr_report_key property. syncPendingAnrRecords first
 * prunes queued keys that are already reported. It then skips watchdog records shadowed by a
 * nearby exit_info record and dispatches every record whose key is in neither list. Each list is
 * trimmed to its newest 100 keys on every save.
 */
package com.melteno.baselink.monitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.anr.AnrManager;
import com.lanvavo.diguogameshow.anr.AnrManager.StoredAnrRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class AnrSyncMonitor {

    private static final String KEY_QUEUED_ANR_KEYS = "queued_anr_keys";
    private static final String KEY_REPORTED_ANR_KEYS = "reported_anr_keys";
    private static final String PREFS_NAME = "baselink_monitor_anr";

    private static final String EXCEPTION_TYPE_ANR = "anr";
    /**
     * Applied to both lists when saving; older keys are dropped from the front.
     */
    private static final int MAX_REPORTED_ANR_KEYS = 100;
    /**
     * Maximum distance between a watchdog record and an exit_info record for the watchdog record
     * to be skipped.
     */
    private static final long EXIT_INFO_PRIORITY_WINDOW_MS = 30_000L;
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkMonitor] ";

    /**
     * Runs only when ANR collection is enabled and both the Application and the AnrManager are
     * available. Pruning happens before the empty-records check so confirmed keys leave the queued
     * list even when nothing is stored.
     */
    static void syncPendingAnrRecords() {
        if (!ExceptionMonitor.isAnrCollectionEnabled()) {
            return;
        }
        Application application = ExceptionMonitor.getApp();
        if (application == null) {
            return;
        }
        AnrManager manager = MeltenoGameShow.getAnrManager();
        if (manager == null) {
            return;
        }

        List<StoredAnrRecord> records = manager.getStoredAnrRecords();
        List<String> reportedKeys = loadAnrKeys(application, KEY_REPORTED_ANR_KEYS);
        List<String> queuedKeys = loadAnrKeys(application, KEY_QUEUED_ANR_KEYS);
        // removeAll returns true only if something was removed, so preferences are rewritten only
        // on a change.
        if (queuedKeys.removeAll(reportedKeys)) {
            saveAnrKeys(queuedKeys, application, KEY_QUEUED_ANR_KEYS);
        }
        if (records == null || records.isEmpty()) {
            return;
        }

        // Holds the union of confirmed and in-flight keys, so a record is skipped whether or not
        // its upload has been confirmed yet.
        Set<String> processedKeys = new HashSet<>(reportedKeys);
        processedKeys.addAll(queuedKeys);
        boolean queuedChanged = false;
        for (StoredAnrRecord record : records) {
            if (shouldSkipForExitInfoPriority(record, records)) {
                continue;
            }
            String reportKey = buildReportedAnrKey(record);
            if (TextUtils.isEmpty(reportKey) || processedKeys.contains(reportKey)) {
                continue;
            }
            // Marked before dispatch so a second record with the same key in this pass is skipped.
            // The mark is removed again when dispatch fails or throws, so a later duplicate or the
            // next sync retries it.
            processedKeys.add(reportKey);
            try {
                // Only a successful dispatch puts the key in the queued list; the reported list is
                // written solely by the upload-success callback.
                if (handleStoredAnrRecord(record)) {
                    queuedKeys.add(reportKey);
                    queuedChanged = true;
                } else {
                    processedKeys.remove(reportKey);
                }
            } catch (Throwable throwable) {
                processedKeys.remove(reportKey);
                logE("同步 ANR 存储记录失败", throwable);
            }
        }
        if (queuedChanged) {
            saveAnrKeys(queuedKeys, application, KEY_QUEUED_ANR_KEYS);
        }
    }

    /**
     * Returns false for a null record, otherwise the result of dispatchEvent. That result decides
     * whether the caller queues the key.
     */
    private static boolean handleStoredAnrRecord(StoredAnrRecord record) {
        if (record == null) {
            return false;
        }
        Map<String, Object> properties = ExceptionMonitor.collectSnapshotProperties();
        String stackTrace = ExceptionMonitor.truncateStackTrace(record.stackTrace);

        properties.put("exception_type", EXCEPTION_TYPE_ANR);
        properties.put("exception_name",
                "exit_info".equals(record.source) ? "Application Exit ANR" : "Application Not Responding");
        properties.put("exception_reason", record.reason);
        properties.put("exception_stacktrace", stackTrace);
        ExceptionMonitor.putStackBrief(properties, stackTrace);
        properties.put("thread_name", record.threadName);

        properties.put("anr_source", record.source);
        properties.put("anr_timestamp", record.timestamp);
        properties.put("anr_duration_ms", record.duration);
        properties.put("process_name", record.processName);
        properties.put("pid", record.pid);
        properties.put("package_name", record.packageName);
        properties.put("app_version", record.appVersion);
        properties.put("api_level", record.apiLevel);
        properties.put("device_brand", record.deviceBrand);
        properties.put("device_model", record.deviceModel);
        properties.put("is_perceivable", record.isPerceivable);
        // Carries the same key the caller computed, so handleAnrUploadSuccess can move it into the
        // reported list.
        properties.put("anr_report_key", buildReportedAnrKey(record));
        return ExceptionMonitor.dispatchEvent("dg_anr_event", properties);
    }

    /**
     * A null payload or a missing or empty anr_report_key is ignored. A key already present is not
     * appended again.
     */
    static void handleAnrUploadSuccess(JSONObject data) {
        String anrReportKey = data != null ? data.optString("anr_report_key", "") : "";
        if (TextUtils.isEmpty(anrReportKey)) {
            return;
        }
        Application application = ExceptionMonitor.getApp();
        if (application == null) {
            return;
        }
        List<String> reportedKeys = loadAnrKeys(application, KEY_REPORTED_ANR_KEYS);
        if (reportedKeys.contains(anrReportKey)) {
            return;
        }
        reportedKeys.add(anrReportKey);
        saveAnrKeys(reportedKeys, application, KEY_REPORTED_ANR_KEYS);
    }

    /**
     * Always returns a fresh mutable list, empty when there is no Application or no stored value.
     * Callers add to and remove from it.
     */
    private static List<String> loadAnrKeys(Application application, String key) {
        List<String> keys = new ArrayList<>();
        if (application == null) {
            return keys;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(key, "");
        if (TextUtils.isEmpty(raw)) {
            return keys;
        }
        // Empty segments are dropped, so stray or doubled newlines do not produce empty keys.
        String[] parts = raw.split("\n");
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                keys.add(part);
            }
        }
        return keys;
    }

    private static void saveAnrKeys(List<String> keys, Application application, String key) {
        if (application == null) {
            return;
        }
        // Example: with 130 keys, start is 30, so indices 30 to 129 are written and the oldest 30
        // are lost.
        int start = Math.max(0, keys.size() - MAX_REPORTED_ANR_KEYS);
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < keys.size(); i++) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(keys.get(i));
        }
        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, builder.toString())
                .apply();
    }

    /**
     * exit_info keys use timestamp, process name and pid. Other sources use eventId when it is
     * non-empty, else timestamp and duration. Example: source watchdog with eventId e1 gives
     * "watchdog|e1".
     */
    private static String buildReportedAnrKey(StoredAnrRecord record) {
        if (record == null) {
            return "";
        }
        if ("exit_info".equals(record.source)) {
            return record.source + "|" + record.timestamp + "|" + record.processName + "|" + record.pid;
        }
        if (!TextUtils.isEmpty(record.eventId)) {
            return record.source + "|" + record.eventId;
        }
        return record.source + "|" + record.timestamp + "|" + record.duration;
    }

    /**
     * Only watchdog records can be skipped. Example: a watchdog record at 100000 and an exit_info
     * record at 125000 differ by 25000, which is within 30000, so it is skipped. At 140000 the
     * difference is 40000, so it is kept.
     */
    private static boolean shouldSkipForExitInfoPriority(StoredAnrRecord record, List<StoredAnrRecord> records) {
        if (record == null || records == null || !"watchdog".equals(record.source)) {
            return false;
        }
        for (StoredAnrRecord candidate : records) {
            if (candidate == null || !"exit_info".equals(candidate.source)) {
                continue;
            }
            if (Math.abs(candidate.timestamp - record.timestamp) <= EXIT_INFO_PRIORITY_WINDOW_MS) {
                return true;
            }
        }
        return false;
    }

    private static void logE(String message, Throwable throwable) {
        Log.e(TAG, PREFIX + message, throwable);
    }
}
