/*
 * Collects this app's ANR, Java crash and native crash exits on Android 11 and later and keeps the
 * latest twenty of them in SharedPreferences. Each start() queues one collection pass on a single
 * worker thread. A pass reads a timestamp anchor, asks ActivityManager for up to twenty recent
 * exit records, drops those at or before the anchor and those with other reasons, and wraps the
 * rest in ExitRecord objects. The accepted batch is merged ahead of the stored records,
 * deduplicated by timestamp, trimmed to capacity and rewritten one pipe-separated string per key.
 * The anchor then moves to the newest accepted timestamp and the callback gets the batch on the
 * main thread; a first pass only sets the anchor, and any error clears it.
 */
package com.lanvavo.diguogameshow.anr.exitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lanvavo.diguogameshow.anr.AnrLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ExitInfo 监控器（API 30+）
 * 
 * 主动拉取 + 时间戳锚点 + 循环覆盖存储
 * 
 * 核心设计：
 * 1. 使用 getHistoricalProcessExitReasons 主动拉取历史退出信息
 * 2. 使用 SharedPreferences 记录上次消费的最新时间戳（锚点）
 * 3. 每次只处理晚于锚点的新记录，然后移动锚点
 * 4. 循环覆盖存储，只保留最近 20 条 ANR/Crash 记录
 */
public class ExitInfoMonitor {
    
    /**
     * Passed as the tag argument to the AnrLogger calls in this class.
     */
    private static final String PREFIX = "[BaseLinkAnrExitInfo] ";
    
    /**
     * One preferences file holds both the timestamp anchor and the stored records, so clearing the
     * file resets both.
     */
    private static final String PREFS_NAME = "baselink_exit_monitor";
    /**
     * This key does not start with PREFIX_STORAGE, so the key sweep in storeRecords leaves the
     * anchor in place.
     */
    private static final String KEY_LAST_TIMESTAMP = "last_exit_timestamp";
    /**
     * Records live under exit_0, exit_1 and so on; the count key exit_count also starts with this
     * prefix and is swept with them.
     */
    private static final String PREFIX_STORAGE = "exit_";
    /**
     * storeRecords keeps at most this many records and drops the extra ones from the end of the
     * merged list.
     */
    private static final int STORAGE_CAPACITY = 20;
    
    /**
     * Passed as maxNum to getHistoricalProcessExitReasons, so one pass sees at most this many
     * system records.
     */
    private static final int MAX_SYSTEM_EXIT_REASONS = 20;
    
    /**
     * The application context is kept, so the monitor holds no reference to an Activity that was
     * passed in.
     */
    private final Context mContext;
    private final ActivityManager mActivityManager;
    private final SharedPreferences mPrefs;
    /**
     * With a single worker thread, passes queued by repeated start() calls run one after another
     * and never overlap.
     */
    private final ExecutorService mExecutor;
    private final Handler mMainHandler;
    /**
     * stop() sets this flag and start() reads it; volatile makes a stop on one thread visible to a
     * start on another.
     */
    private volatile boolean mStopped;
    
    /**
     * The posted lambda reads this field when it runs, so a callback set after a pass was queued
     * still receives that pass's records.
     */
    private ExitInfoMonitor.Callback mCallback;
    
    /**
     * These values match ApplicationExitInfo.REASON_ANR, REASON_CRASH and REASON_CRASH_NATIVE;
     * isTargetReason, getReasonName and the storage statistics compare against them.
     */
    private static final int REASON_ANR = 6;
    private static final int REASON_CRASH = 4;
    private static final int REASON_CRASH_NATIVE = 5;
    
    /**
     * Called on the main thread with one pass's newly accepted records; first-run, empty, no-new
     * and failed passes do not call it.
     */
    public interface Callback {
        void onExitRecordsCollected(List<ExitRecord> records);
    }
    
    /**
     * Holds the five fields copied from one ApplicationExitInfo; it is also the unit that
     * serializeRecord writes and deserializeRecord rebuilds.
     */
    public static class ExitRecord {
        public long timestamp;
        public int reason;
        public int importance;
        public String processName;
        public int pid;
        
        public ExitRecord(long timestamp, int reason, int importance, String processName, int pid) {
            this.timestamp = timestamp;
            this.reason = reason;
            this.importance = importance;
            this.processName = processName;
            this.pid = pid;
        }
        
        /**
         * True only for the foreground, foreground-service and visible importance levels; every
         * other level, including unknown ones, gives false.
         */
        public boolean isPerceivable() {
            return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                   importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE ||
                   importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }
        
        /**
         * Only the three tracked reasons get a name; any other code becomes UNKNOWN_ followed by
         * the number, so 11 gives UNKNOWN_11.
         */
        public String getReasonName() {
            switch (reason) {
                case REASON_ANR:
                    return "ANR";
                case REASON_CRASH:
                    return "CRASH";
                case REASON_CRASH_NATIVE:
                    return "NATIVE_CRASH";
                default:
                    return "UNKNOWN_" + reason;
            }
        }
        
        /**
         * 判断是否为主进程崩溃
         */
        public boolean isMainProcess() {
            // A name with a colon, such as "app:remote", counts as a secondary process; a null
            // name gives false, so records restored without a name never count as the main
            // process.
            return processName != null && !processName.contains(":");
        }
        
        public String getFormattedTimestamp() {
            // A new formatter is built on each call in the default time zone, so no formatter
            // instance is shared between threads.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
            return sdf.format(new java.util.Date(timestamp));
        }
        
        @Override
        public String toString() {
            // Mixes the raw fields with the derived reason name, formatted time and perceivable
            // flag for reading in logs.
            return "ExitRecord{" +
                    "timestamp=" + timestamp +
                    " (" + getFormattedTimestamp() + ")" +
                    ", reason=" + getReasonName() +
                    ", importance=" + importance +
                    ", process='" + processName + '\'' +
                    ", pid=" + pid +
                    ", perceivable=" + isPerceivable() +
                    '}';
        }
    }
    
    /**
     * The worker thread and main-thread handler are created here once; the executor lives until
     * stop().
     */
    public ExitInfoMonitor(Context context) {
        mContext = context.getApplicationContext();
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mExecutor = Executors.newSingleThreadExecutor();
        mMainHandler = new Handler(Looper.getMainLooper());
    }
    
    public void setCallback(ExitInfoMonitor.Callback callback) {
        mCallback = callback;
    }
    
    /**
     * 启动采集任务
     * 
     * 每次调用都会异步执行一轮"拉取-过滤-存储"周期
     * 自动处理锚点更新，确保不重复处理已处理的记录
     */
    public void start() {
        AnrLogger.d(PREFIX, "start: Beginning collection cycle");
        
        // A shut-down executor cannot take new tasks, so after stop() this monitor ignores start()
        // and a new instance is needed.
        if (mStopped || mExecutor.isShutdown()) {
            AnrLogger.w(PREFIX, "start: Executor was shut down, cannot restart");
            return;
        }
        
        // Returns at once; the pass runs later on the worker thread.
        mExecutor.execute(this::collectExitInfo);
    }
    
    /**
     * 停止监控
     */
    public void stop() {
        AnrLogger.d(PREFIX, "stop: Shutting down executor");
        // The flag is set before the shutdown, so start() rejects work even if it runs before the
        // executor reports shutdown.
        mStopped = true;
        // shutdownNow discards passes still waiting in the queue and interrupts the worker thread.
        mExecutor.shutdownNow();
    }
    
    /**
     * 获取存储的所有记录
     * @return 记录列表
     */
    public List<ExitRecord> getStoredRecords() {
        // Reads preferences on the calling thread rather than the worker, and builds a new list on
        // each call.
        return loadRecordsFromStorage();
    }
    
    /**
     * 清除所有存储的记录
     */
    public void clearAllRecords() {
        // Clears the whole file, anchor included, so the next pass takes the first-run branch and
        // only resets the anchor to the current time.
        mPrefs.edit().clear().apply();
        AnrLogger.d(PREFIX, "clearAllRecords: All records cleared");
    }
    
    /**
     * 执行一轮完整的"拉取-过滤-存储"周期
     * 
     * 先过滤时间，再过滤原因
     * 
     * 核心逻辑：
     * 1. 读取锚点
     * 2. 主动拉取历史退出record（API 30+）
     * 3. 两步过滤：时间 -> 原因（ANR/Crash）
     * 4. 更新锚点
     * 5. 更新本地存储
     * 6. 通知上层业务
     */
    private void collectExitInfo() {
        // getHistoricalProcessExitReasons exists from API 30 (R); on older releases the pass logs
        // and returns without touching preferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            AnrLogger.w(PREFIX, "collectExitInfo: API 30+ required");
            return;
        }
        
        // Any exception thrown in the steps below reaches the catch at the end, which clears the
        // anchor.
        try {
            // 1. 读取"上次消费的最新时间戳"(锚点)
            long lastTimestamp = mPrefs.getLong(KEY_LAST_TIMESTAMP, 0L);
            
            // 2. 首次运行：初始化锚点
            if (lastTimestamp == 0L) {
                // The anchor becomes the current wall-clock time, so exits recorded before this
                // first pass are never reported; collection starts with the next pass.
                long now = System.currentTimeMillis();
                mPrefs.edit().putLong(KEY_LAST_TIMESTAMP, now).apply();
                
                AnrLogger.d(PREFIX, "==================== EXIT INFO COLLECTION START ====================");
                AnrLogger.d(PREFIX, "AnrLogger.isEnabled(): " + AnrLogger.isEnabled());
                AnrLogger.d(PREFIX, "collectExitInfo: First run, initialized anchor to " + now);
            
            // 首次运行时存储视为空
            AnrLogger.d(PREFIX, "Storage is empty (first run)");
            AnrLogger.d(PREFIX, "==================== EXIT INFO COLLECTION END (FIRST RUN) ====================");
            return;
            }
            
            // The query below passes pid 0, which asks for records from every process of this
            // package, capped at MAX_SYSTEM_EXIT_REASONS entries.
            AnrLogger.d(PREFIX, "collectExitInfo: Last anchor=" + lastTimestamp + 
                    " (" + formatTimestamp(lastTimestamp) + ")");
            
            // 3. 主动拉取历史退出record（用 API 30 方式）
            List<ApplicationExitInfo> rawExitInfos = mActivityManager.getHistoricalProcessExitReasons(
                    mContext.getPackageName(),
                    0,
                    MAX_SYSTEM_EXIT_REASONS
            );
            
            AnrLogger.d(PREFIX, "==================== EXIT INFO COLLECTION START ====================");
            AnrLogger.d(PREFIX, "AnrLogger.isEnabled(): " + AnrLogger.isEnabled());
            AnrLogger.d(PREFIX, "System returned " + rawExitInfos.size() + " records");
            
            // An empty result ends the pass without moving the anchor or touching storage.
            if (rawExitInfos.isEmpty()) {
                AnrLogger.d(PREFIX, "==================== EXIT INFO COLLECTION END (EMPTY) ====================");
                return;
            }
            
            // 4. 两步过滤：先时间，后原因
            
            // 4.1 第一步：时间过滤（锁定新鲜度）
            AnrLogger.d(PREFIX, "-------------------- STEP 1: TIME FILTER --------------------");
            List<ApplicationExitInfo> afterTimeFilter = new ArrayList<>();
            int timeFiltered = 0;
            for (ApplicationExitInfo info : rawExitInfos) {
                long timestamp = info.getTimestamp();
                int reason = info.getReason();
                int importance = info.getImportance();
                String processName = info.getProcessName();
                int pid = info.getPid();
                
                // Only timestamps strictly after the anchor pass; with anchor 1000 and records at
                // 900, 1000 and 1500, only 1500 survives, and an exit at exactly the anchor counts
                // as already seen.
                if (timestamp <= lastTimestamp) {
                    AnrLogger.d(PREFIX, "[FILTERED_BY_TIME] timestamp=" + timestamp + 
                            " (" + formatTimestamp(timestamp) + "), reason=" + reason + 
                            " (" + getReasonString(reason) + "), importance=" + importance + 
                            " (" + getImportanceString(importance) + "), process='" + processName + 
                            "', pid=" + pid);
                    timeFiltered++;
                } else {
                    afterTimeFilter.add(info);
                }
            }
            AnrLogger.d(PREFIX, "Time filter result: " + timeFiltered + " filtered, " + afterTimeFilter.size() + " remaining");
            
            // 4.2 第二步：原因过滤（保留 ANR/Crash）
            AnrLogger.d(PREFIX, "-------------------- STEP 2: REASON FILTER --------------------");
            List<ApplicationExitInfo> afterReasonFilter = new ArrayList<>();
            int reasonFiltered = 0;
            for (ApplicationExitInfo info : afterTimeFilter) {
                long timestamp = info.getTimestamp();
                int reason = info.getReason();
                int importance = info.getImportance();
                String processName = info.getProcessName();
                int pid = info.getPid();
                
                // Other reasons newer than the anchor are dropped here, but since the anchor only
                // moves to accepted timestamps they return and are dropped again on later passes
                // until an accepted record passes them.
                if (!isTargetReason(reason)) {
                    AnrLogger.d(PREFIX, "[FILTERED_BY_REASON] timestamp=" + timestamp + 
                            " (" + formatTimestamp(timestamp) + "), reason=" + reason + 
                            " (" + getReasonString(reason) + "), importance=" + importance + 
                            " (" + getImportanceString(importance) + "), process='" + processName + 
                            "', pid=" + pid);
                    reasonFiltered++;
                } else {
                    afterReasonFilter.add(info);
                }
            }
            AnrLogger.d(PREFIX, "Reason filter result: " + reasonFiltered + " filtered, " + afterReasonFilter.size() + " remaining");
            
            // 5. 提取新记录并更新锚点
            long newTimestamp = lastTimestamp;
            // The new anchor starts at the old one and rises to the largest accepted timestamp in
            // any list order; with anchor 1000 and accepted 1200 and 1500 it becomes 1500.
            List<ExitRecord> newRecords = new ArrayList<>();
            AnrLogger.d(PREFIX, "-------------------- STEP 3: ACCEPTED RECORDS --------------------");
            for (ApplicationExitInfo info : afterReasonFilter) {
                long timestamp = info.getTimestamp();
                int reason = info.getReason();
                int importance = info.getImportance();
                String processName = info.getProcessName();
                int pid = info.getPid();
                
                if (timestamp > newTimestamp) {
                    newTimestamp = timestamp;
                }
                
                ExitRecord record = new ExitRecord(
                        timestamp,
                        reason,
                        importance,
                        processName,
                        pid
                );
                newRecords.add(record);
                AnrLogger.d(PREFIX, "[ACCEPTED] timestamp=" + timestamp + 
                        " (" + formatTimestamp(timestamp) + "), reason=" + reason + 
                        " (" + getReasonString(reason) + "), importance=" + importance + 
                        " (" + getImportanceString(importance) + "), process='" + processName + 
                        "', pid=" + pid);
            }
            
            // 统计信息输出
            AnrLogger.d(PREFIX, "-------------------- FILTERING SUMMARY --------------------");
            AnrLogger.d(PREFIX, "Total records from system: " + rawExitInfos.size());
            AnrLogger.d(PREFIX, "Filtered by timestamp (<= anchor): " + timeFiltered);
            AnrLogger.d(PREFIX, "Filtered by reason (not ANR/Crash): " + reasonFiltered);
            AnrLogger.d(PREFIX, "New ANR/Crash records accepted: " + newRecords.size());
            AnrLogger.d(PREFIX, "----------------------------------------------------------");
            
            // 6. 没有新记录
            if (newRecords.isEmpty()) {
                // With nothing accepted, the anchor, storage and callback are all left alone, and
                // only the stored data is logged.
                AnrLogger.d(PREFIX, "No new records to add, but showing current storage data:");
                printStorageData();  // 仍然打印存储数据
                AnrLogger.d(PREFIX, "==================== EXIT INFO COLLECTION END (NO NEW RECORDS) ====================");
                return;
            }
            
            // 7. 存储新记录到本地（循环覆盖）
            int beforeStorageSize = loadRecordsFromStorage().size();
            // Storage is written before the anchor moves; if storeRecords throws, the catch clears
            // the anchor instead of moving it. The size read after it sees the new data because
            // apply() updates the in-memory map at once.
            storeRecords(newRecords);
            int afterStorageSize = loadRecordsFromStorage().size();
            
            // 8. 更新锚点（关键！）
            mPrefs.edit().putLong(KEY_LAST_TIMESTAMP, newTimestamp).apply();
            
            // The anchor was saved with apply() just above, so the next pass in this process reads
            // the new value.
            AnrLogger.d(PREFIX, "collectExitInfo: Updated anchor to " + newTimestamp + 
                    " (" + formatTimestamp(newTimestamp) + "), storage: " + beforeStorageSize + " -> " + afterStorageSize);
            
            // 9. 通知上层业务
            AnrLogger.d(PREFIX, "-------------------- CALLBACK NOTIFICATION --------------------");
            AnrLogger.d(PREFIX, "Notifying callback with " + newRecords.size() + " new records");
            // The same newRecords list goes to the callback; the worker does not change it after
            // this point.
            mMainHandler.post(() -> {
                ExitInfoMonitor.Callback callback = mCallback;
                if (callback != null) {
                    callback.onExitRecordsCollected(newRecords);
                }
            });
            
            // 10. 打印当前存储数据
            printStorageData();
            AnrLogger.d(PREFIX, "==================== EXIT INFO COLLECTION END ====================");
            
        } catch (Exception e) {
            // 异常处理：记录日志并重置锚点，下次运行按首次运行处理
            AnrLogger.e(PREFIX, "collectExitInfo: Error during collection, resetting anchor", e);
            // The old value is read only for the log. Once the key is gone, getLong returns 0, so
            // the next pass is a first run and skips exits that happened in between.
            long badAnchor = mPrefs.getLong(KEY_LAST_TIMESTAMP, 0L);
            mPrefs.edit().remove(KEY_LAST_TIMESTAMP).apply();
            AnrLogger.w(PREFIX, "collectExitInfo: Reset anchor from " + badAnchor + " to recover from error");
        }
    }
    
    /**
     * 判断退出原因是否在关注范围内
     * @param reason 退出原因
     * @return true 如果是 ANR/Crash，false 否则
     */
    private boolean isTargetReason(int reason) {
        // Keeps ANR, Java crash and native crash exits.
        return reason == REASON_ANR ||
               reason == REASON_CRASH ||
               reason == REASON_CRASH_NATIVE;
    }
    
    /**
     * 打印当前存储中的所有数据
     */
    private void printStorageData() {
        AnrLogger.d(PREFIX, "-------------------- CURRENT STORAGE DATA --------------------");
        // Reads back from preferences, so the log shows what a later load would return, not the
        // in-memory batch.
        List<ExitRecord> records = loadRecordsFromStorage();
        if (records.isEmpty()) {
            AnrLogger.d(PREFIX, "Storage is empty (0 records)");
        } else {
            AnrLogger.d(PREFIX, "Total records in storage: " + records.size() + " (capacity: " + STORAGE_CAPACITY + ")");
            
            // 统计信息
            int anrCount = 0;
            int crashCount = 0;
            int nativeCrashCount = 0;
            int perceivableCount = 0;
            int mainProcessCount = 0;
            
            // 打印所有记录的详细信息
            int index = 0;
            // Each record adds to at most one reason tally, while the perceivable and main-process
            // tallies are counted on their own.
            for (ExitRecord record : records) {
                index++;
                AnrLogger.d(PREFIX, "[Storage " + index + "/" + records.size() + "] " +
                        "timestamp=" + record.timestamp + " (" + formatTimestamp(record.timestamp) + "), " +
                        "reason=" + record.reason + " (" + record.getReasonName() + "), " +
                        "importance=" + record.importance + " (" + getImportanceString(record.importance) + "), " +
                        "process='" + record.processName + "', " +
                        "pid=" + record.pid + ", " +
                        "perceivable=" + record.isPerceivable() + ", " +
                        "mainProcess=" + record.isMainProcess() + ")");
                
                // 统计
                if (record.reason == REASON_ANR) anrCount++;
                else if (record.reason == REASON_CRASH) crashCount++;
                else if (record.reason == REASON_CRASH_NATIVE) nativeCrashCount++;
                
                if (record.isPerceivable()) perceivableCount++;
                if (record.isMainProcess()) mainProcessCount++;
            }
            
            // 打印统计信息
            AnrLogger.d(PREFIX, "Storage statistics:");
            AnrLogger.d(PREFIX, "  ANR: " + anrCount + ", Crash: " + crashCount + ", Native Crash: " + nativeCrashCount);
            AnrLogger.d(PREFIX, "  Perceivable (foreground): " + perceivableCount + ", Main process: " + mainProcessCount);
            
            // 显示时间戳锚点
            long lastTimestamp = mPrefs.getLong(KEY_LAST_TIMESTAMP, 0L);
            // The anchor is shown only when positive; after a reset or clear the key is absent and
            // the line is skipped.
            if (lastTimestamp > 0) {
                AnrLogger.d(PREFIX, "Current timestamp anchor: " + lastTimestamp + 
                        " (" + formatTimestamp(lastTimestamp) + ")");
            }
        }
        AnrLogger.d(PREFIX, "------------------------------------------------------------");
    }
    
    /**
     * 格式化时间戳为可读字符串
     * @param timestamp 毫秒时间戳
     * @return 格式化的时间字符串，格式为 yyyy-MM-dd-HH-mm-ss-SSS
     */
    private String formatTimestamp(long timestamp) {
        // Uses the same pattern as getFormattedTimestamp and also builds a new formatter per call.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        return sdf.format(new java.util.Date(timestamp));
    }
    
    /**
     * 获取退出原因的字符串描述
     */
    private String getReasonString(int reason) {
        // Used only to label log lines; codes outside the listed cases print as UNKNOWN(n).
        switch (reason) {
            case REASON_ANR: return "ANR";
            case REASON_CRASH: return "CRASH";
            case REASON_CRASH_NATIVE: return "NATIVE_CRASH";
            case 1: return "EXIT_REASON_EXPIRED";
            case 2: return "EXIT_REASON_APP_UPGRADE";
            case 3: return "DYNAMIC_CODES_UNSIGNED";
            case 7: return "EXIT_REASON_INITIALIZATION_FAILURE";
            case 8: return "EXIT_REASON_PERMISSION_CHANGE";
            case 9: return "EXIT_REASON_USER_REQUESTED";
            case 10: return "SIGNATURE_PERMISSION_CHANGE";
            case 11: return "EXIT_REASON_LOW_MEMORY";
            case 12: return "EXIT_REASON_UNKNOWN";
            case 13: return "EXIT_REASON_PROFILEABLE";
            case 14: return "EXIT_REASON_FREEZER";
            case 15: return "EXIT_REASON_DEPENDENCY_DIED";
            case 16: return "EXIT_REASON_FORCE_STOP";
            case 17: return "EXIT_REASON_STATE_CHANGING";
            case 18: return "EXIT_REASON_PACKAGING_CHANGE";
            case 19: return "EXIT_REASON_BUGREPORT";
            case 20: return "EXIT_REASON_KILL_FOR_HEAVY_RESOURCES";
            default: return "UNKNOWN(" + reason + ")";
        }
    }
    
    /**
     * 获取进程重要性的字符串描述
     */
    private String getImportanceString(int importance) {
        // Labels importance levels for log lines; 100 prints FOREGROUND, while an unlisted value
        // such as 150 prints UNKNOWN(150).
        switch (importance) {
            case 100:
                return "FOREGROUND";
            case 125:
                return "FOREGROUND_SERVICE";
            case 200:
                return "VISIBLE";
            case 300:
                return "PERCEPTIBLE";
            case 400:
                return "SERVICE";
            case 500:
                return "TOP_SLEEPING";
            case 700:
                return "CANT_SAVE_STATE";
            case 800:
                return "IMPORTANT_BACKGROUND";
            case 900:
                return "TASK_ENDED";
            case 1000:
                return "BACKGROUND";
            default:
                return "UNKNOWN(" + importance + ")";
        }
    }
    
    /**
     * 循环覆盖存储：将新记录与旧记录合并，只保留最近 20 条
     * 新记录优先，最多保留20条
     * @param newRecords 新记录列表
     */
    private void storeRecords(List<ExitRecord> newRecords) {
        // 1. 加载已存储的记录
        List<ExitRecord> existingRecords = loadRecordsFromStorage();
        // Kept only for the summary log line at the end.
        int existingCount = existingRecords.size();
        
        // 2. 合并并去重（按时间戳去重）
        List<ExitRecord> mergedList = new ArrayList<>(newRecords);  // 新记录优先
        // The new batch goes ahead of the stored records, so the latest pass's records come first
        // and are the last to be trimmed.
        mergedList.addAll(existingRecords);
        
        // 3. 去重（按时间戳去重，保留第一条，即新记录）
        List<ExitRecord> uniqueList = new ArrayList<>();
        // Timestamp alone is the key; two exits in the same millisecond collapse into the first
        // one seen, and a new record sharing a timestamp with a stored one replaces it.
        java.util.Set<Long> seenTimestamps = new java.util.HashSet<>();
        int duplicateCount = 0;
        for (ExitRecord record : mergedList) {
            if (seenTimestamps.add(record.timestamp)) {
                uniqueList.add(record);
            } else {
                duplicateCount++;
            }
        }
        
        // 4. 只保留前 20 条（超出部分丢弃）
        int trimmedCount = 0;
        // With 5 new, 18 stored and one shared timestamp there are 22 unique, so 2 are trimmed,
        // leaving the 5 new and the first 15 stored.
        if (uniqueList.size() > STORAGE_CAPACITY) {
            trimmedCount = uniqueList.size() - STORAGE_CAPACITY;
            // subList returns a view of uniqueList that is only read below.
            uniqueList = uniqueList.subList(0, STORAGE_CAPACITY);
        }
        
        // 5. 存储（分别存储每条记录）
        SharedPreferences.Editor editor = mPrefs.edit();
        
        // 清除旧的存储键
        Map<String, ?> allPrefs = mPrefs.getAll();
        // Removes every key starting with exit_, including exit_count and slots past the new size,
        // so a shorter list leaves no stale slots behind.
        for (String key : allPrefs.keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }
        
        // 按合并后的顺序存储记录（新记录在前）
        for (int i = 0; i < uniqueList.size(); i++) {
            // Slots are written from index 0 in list order, and on the same editor these puts
            // override the removals queued above for the same keys.
            ExitRecord record = uniqueList.get(i);
            String recordStr = serializeRecord(record);
            editor.putString(PREFIX_STORAGE + i, recordStr);
        }
        
        // loadRecordsFromStorage reads exactly this many slots, so it must match the number of
        // slots written.
        editor.putInt("exit_count", uniqueList.size());
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply();
        
        AnrLogger.d(PREFIX, "storeRecords: new=" + newRecords.size() + ", existing=" + existingCount + 
                ", duplicates=" + duplicateCount + ", trimmed=" + trimmedCount + 
                ", final=" + uniqueList.size() + " (capacity=" + STORAGE_CAPACITY + ")");
    }
    
    /**
     * 从本地存储加载记录
     * @return 记录列表
     */
    private List<ExitRecord> loadRecordsFromStorage() {
        List<ExitRecord> records = new ArrayList<>();
        
        // Missing slots up to exit_count are skipped without a count, while slots that fail to
        // parse add to deserializeErrors.
        int count = mPrefs.getInt("exit_count", 0);
        int deserializeErrors = 0;
        
        for (int i = 0; i < count; i++) {
            String recordStr = mPrefs.getString(PREFIX_STORAGE + i, null);
            if (recordStr != null) {
                ExitRecord record = deserializeRecord(recordStr);
                if (record != null) {
                    records.add(record);
                } else {
                    deserializeErrors++;
                }
            }
        }
        
        // The warning is emitted only when logging is enabled; the bad records are dropped either
        // way.
        if (AnrLogger.isEnabled() && deserializeErrors > 0) {
            AnrLogger.w(PREFIX, "loadRecordsFromStorage: Failed to deserialize " + deserializeErrors + " records");
        }
        
        return records;
    }
    
    /**
     * 序列化记录为字符串
     * @param record 记录对象
     * @return 序列化字符串
     */
    private String serializeRecord(ExitRecord record) {
        // 使用 Base64 编码进程名（避免特殊字符问题）
        String processNameEncoded = "";
        // Null and empty names both give an empty field, and deserializeRecord turns that back
        // into null.
        if (record.processName != null) {
            // NO_WRAP keeps the Base64 text on one line with no '|', so process "a:b" becomes
            // "YTpi" and a full record reads like "5000|6|100|YTpi|42".
            byte[] bytes = Base64.encode(record.processName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            processNameEncoded = new String(bytes, StandardCharsets.US_ASCII);
        }
        
        // 格式: timestamp|reason|importance|processNameBase64|pid
        return record.timestamp + "|" +
               record.reason + "|" +
               record.importance + "|" +
               processNameEncoded + "|" +
               record.pid;
    }
    
    /**
     * 反序列化字符串为记录
     * @param str 序列化字符串
     * @return 记录对象，解析失败时为 null
     */
    private ExitRecord deserializeRecord(String str) {
        try {
            // 格式: timestamp|reason|importance|processNameBase64|pid
            String[] parts = str.split("\\|", 5);
            // The split is capped at 5; since Base64 text holds no '|', a string from
            // serializeRecord gives exactly five parts, and any other count returns null.
            if (parts.length == 5) {
                // 解码 Base64 进程名
                String processName = "";
                if (!parts[3].isEmpty()) {
                    // DEFAULT decoding accepts NO_WRAP output; invalid Base64 throws
                    // IllegalArgumentException, which the generic catch below handles.
                    byte[] decoded = Base64.decode(parts[3], Base64.DEFAULT);
                    processName = new String(decoded, StandardCharsets.UTF_8).trim();
                }
                
                // Numeric fields that fail to parse throw NumberFormatException, which the first
                // catch logs with the raw string.
                return new ExitRecord(
                        Long.parseLong(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        processName.isEmpty() ? null : processName,
                        Integer.parseInt(parts[4])
                );
            }
        } catch (NumberFormatException e) {
            // 持久化数据解析失败，记录日志后返回 null，不影响其他正常数据
            AnrLogger.e(PREFIX, "deserializeRecord: Number format error in: " + str, e);
        } catch (Exception e) {
            AnrLogger.e(PREFIX, "deserializeRecord: Failed to parse: " + str, e);
        }
        // Reached on a wrong field count or any parse failure; loadRecordsFromStorage counts the
        // null as an error and skips the slot.
        return null;
    }
}
