/*
 * Persists ANR records in a private SharedPreferences file as one pipe-delimited string per key
 * watchdog_0 to watchdog_{n-1}, plus a watchdog_count key, with index 0 the newest. storeRecord
 * loads the whole list, rejects an eventId already present, prepends the new record, keeps the
 * first 30 and rewrites every key through saveToStorage. The query methods reload that list and
 * filter it, and clearAllRecords removes every watchdog_ key. Only timestamp, duration, type,
 * eventId and stack trace are stored; the other fields of a record are refilled by its constructor
 * when a string is read back.
 */
package com.lanvavo.diguogameshow.anr.watchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanvavo.diguogameshow.anr.AnrLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ANR WatchDog Storage
 * <p>
 * Persists ANR records detected by the WatchDog to SharedPreferences.
 * <p>
 * <b>Features:</b>
 * <ul>
 *   <li>CRUD operations for ANR records</li>
 *   <li>Capacity management (keeps the newest 30 records)</li>
 *   <li>Duplicate detection by eventId</li>
 * </ul>
 */
public class WatchDogStorage {

    private static final String PREFIX = "[BaseLinkAnrWatchDogStorage] ";
    private static final String PREFIX_STORAGE = "watchdog_";
    private static final int STORAGE_CAPACITY = 30;
    private static final String PREFS_NAME = "baselink_watchdog_storage";

    private final SharedPreferences mPrefs;

    public WatchDogStorage(Context context) {
        // SharedPreferences keeps the file in memory and apply() updates that copy at once, so a
        // load right after a save sees the new data.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Store a new ANR record
     * 
     * @param record The ANR record to store
     * @return true if stored, false if duplicate
     */
    public boolean storeRecord(WatchDogRecord record) {
        AnrLogger.d(PREFIX, "storeRecord: eventId=" + record.eventId + ", timestamp=" + formatTimestamp(record.timestamp));
        
        List<WatchDogRecord> existingRecords = loadRecords();
        
        if (isDuplicate(record, existingRecords)) {
            AnrLogger.d(PREFIX, "storeRecord: Duplicate record found, skipping");
            return false;
        }

        // Prepending keeps newest-first order. Example: with 30 records stored the list grows to
        // 31, and subList keeps indices 0 to 29, dropping the oldest.
        List<WatchDogRecord> newRecords = new ArrayList<>();
        newRecords.add(record);
        newRecords.addAll(existingRecords);

        if (newRecords.size() > STORAGE_CAPACITY) {
            int removeCount = newRecords.size() - STORAGE_CAPACITY;
            newRecords = newRecords.subList(0, STORAGE_CAPACITY);
            AnrLogger.d(PREFIX, "storeRecord: Trimmed " + removeCount + " old records");
        }

        saveToStorage(newRecords);
        
        printStorageData();
        
        return true;
    }

    /**
     * Get all stored ANR records
     * 
     * @return List of stored records (newest first)
     */
    public List<WatchDogRecord> getStoredRecords() {
        return loadRecords();
    }

    /**
     * Get record count
     */
    public int getRecordCount() {
        // Reads the stored count key without loading, so it can exceed the size of the list
        // loadRecords returns when entries are missing or fail to parse.
        return mPrefs.getInt(PREFIX_STORAGE + "count", 0);
    }

    /**
     * Clear all stored records
     */
    public void clearAllRecords() {
        // The count key shares the prefix, so afterwards getRecordCount returns 0 and loadRecords
        // an empty list.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }
        editor.apply();
        AnrLogger.d(PREFIX, "clearAllRecords: All records cleared");
    }

    /**
     * Print storage data to log (only when logging is enabled)
     */
    public void printStorageData() {
        // Returns before reading storage when logging is off, so the call at the end of
        // storeRecord does no extra loading then.
        if (!AnrLogger.isEnabled()) {
            return;
        }

        List<WatchDogRecord> records = loadRecords();
        
        AnrLogger.d(PREFIX, "==================== WATCHDOG STORAGE DATA ====================");
        AnrLogger.d(PREFIX, "Total records: " + records.size() + " (capacity: " + STORAGE_CAPACITY + ")");
        
        if (records.isEmpty()) {
            AnrLogger.d(PREFIX, "Storage is empty");
        } else {
            int perceivableCount = 0;
            long totalDuration = 0;
            
            for (int i = 0; i < records.size(); i++) {
                WatchDogRecord record = records.get(i);
                
                totalDuration += record.duration;
                if (record.isPerceivable()) {
                    perceivableCount++;
                }
                
                AnrLogger.d(PREFIX, "[" + (i + 1) + "/" + records.size() + "] " +
                        "eventId=" + record.eventId + ", " +
                        "timestamp=" + formatTimestamp(record.timestamp) + ", " +
                        "duration=" + record.duration + "ms, " +
                        "type=" + record.type);
            }
            
            AnrLogger.d(PREFIX, "Statistics:");
            AnrLogger.d(PREFIX, "  Total ANR duration: " + totalDuration + "ms");
            AnrLogger.d(PREFIX, "  Perceivable (foreground): " + perceivableCount);
            // Integer division on a non-empty list in this branch. Example: durations 6000 and
            // 7500 give 13500 / 2 = 6750 ms.
            AnrLogger.d(PREFIX, "  Average duration: " + (totalDuration / records.size()) + "ms");
        }
        
        AnrLogger.d(PREFIX, "============================================================");
    }

    /**
     * Get records within a time range
     * 
     * @param startTime Start timestamp (inclusive)
     * @param endTime End timestamp (inclusive)
     * @return List of records within range
     */
    public List<WatchDogRecord> getRecordsInRange(long startTime, long endTime) {
        // Both bounds are inclusive, and results keep the stored newest-first order.
        List<WatchDogRecord> allRecords = loadRecords();
        List<WatchDogRecord> filtered = new ArrayList<>();
        
        for (WatchDogRecord record : allRecords) {
            if (record.timestamp >= startTime && record.timestamp <= endTime) {
                filtered.add(record);
            }
        }
        
        return filtered;
    }

    /**
     * Get records by minimum duration (for filtering significant ANRs)
     * 
     * @param minDuration Minimum duration in ms
     * @return List of records with duration >= minDuration
     */
    public List<WatchDogRecord> getRecordsByMinDuration(long minDuration) {
        List<WatchDogRecord> allRecords = loadRecords();
        List<WatchDogRecord> filtered = new ArrayList<>();
        
        for (WatchDogRecord record : allRecords) {
            if (record.duration >= minDuration) {
                filtered.add(record);
            }
        }
        
        return filtered;
    }

    // ==================== Private Methods ====================

    private List<WatchDogRecord> loadRecords() {
        List<WatchDogRecord> records = new ArrayList<>();
        // Indices run from 0 below the stored count; a missing key is skipped silently, while a
        // string that fails to parse is counted and reported in one warning.
        int count = mPrefs.getInt(PREFIX_STORAGE + "count", 0);
        int failedCount = 0;
        
        for (int i = 0; i < count; i++) {
            String key = PREFIX_STORAGE + i;
            String serialized = mPrefs.getString(key, null);
            if (serialized != null) {
                WatchDogRecord record = deserializeRecord(serialized);
                if (record != null) {
                    records.add(record);
                } else {
                    failedCount++;
                }
            }
        }
        
        if (AnrLogger.isEnabled() && failedCount > 0) {
            AnrLogger.w(PREFIX, "loadRecords: Failed to deserialize " + failedCount + " records");
        }
        
        return records;
    }

    private void saveToStorage(List<WatchDogRecord> records) {
        SharedPreferences.Editor editor = mPrefs.edit();
        
        // Every prefixed key is removed first so that indices past the new size do not outlive a
        // shorter list; the entries and the count then go out in one apply().
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }
        
        for (int i = 0; i < records.size(); i++) {
            WatchDogRecord record = records.get(i);
            String key = PREFIX_STORAGE + i;
            String serialized = serializeRecord(record);
            editor.putString(key, serialized);
        }
        
        editor.putInt(PREFIX_STORAGE + "count", records.size());
        editor.apply();
        
        AnrLogger.d(PREFIX, "saveToStorage: Saved " + records.size() + " records");
    }

    private boolean isDuplicate(WatchDogRecord record, List<WatchDogRecord> existingRecords) {
        for (WatchDogRecord existing : existingRecords) {
            // Only eventId is compared, and a null eventId on either side never matches, so such
            // records are never rejected as duplicates.
            if (existing.eventId != null && existing.eventId.equals(record.eventId)) {
                return true;
            }
        }
        return false;
    }

    private String serializeRecord(WatchDogRecord record) {
        // Counted before escaping; for example, "a\nb" gives 2, and split drops trailing empty
        // strings, so a final newline adds no line.
        int stackLineCount = record.stackTrace != null ? 
                record.stackTrace.split("\n").length : 0;
        
        // Newlines become a backslash followed by n so each record stays one value; pipes in the
        // stack trace are left as they are because the reader splits into at most six parts and
        // keeps the last one whole.
        String escapedStackTrace = record.stackTrace != null ? 
                record.stackTrace.replace("\n", "\\n") : "";
        
        // Pipes in eventId are escaped so the reader's split leaves the id intact. Example:
        // timestamp 1000, duration 6000, stack "a\nb", null type and eventId "x|y" become
        // 1000|6000|2|UNKNOWN|x\|y|a\nb, with a literal backslash-n.
        String escapedEventId = record.eventId != null ? 
                record.eventId.replace("|", "\\|") : "";
        
        return record.timestamp + "|" + 
               record.duration + "|" + 
               stackLineCount + "|" + 
               (record.type != null ? record.type : "UNKNOWN") + "|" + 
               escapedEventId + "|" + 
               escapedStackTrace;
    }

    private WatchDogRecord deserializeRecord(String serialized) {
        try {
            // Splits on pipes not preceded by a backslash, into at most six parts, so escaped
            // pipes in eventId and all pipes in the last field are kept; fewer than five parts
            // gives null.
            String[] parts = serialized.split("(?<!\\\\)\\|", 6);
            if (parts.length >= 5) {
                long timestamp = Long.parseLong(parts[0]);
                long duration = Long.parseLong(parts[1]);
                // Line count is only validated, not stored
                Integer.parseInt(parts[2]);
                String type = parts[3];
                // Only eventId is unescaped; type is taken as stored, so a record saved with a
                // null type reads back as the string UNKNOWN.
                String eventId = parts[4].replace("\\|", "|");
                
                String stackTrace = "";
                if (parts.length > 5) {
                    String encodedStack = parts[5];
                    if (encodedStack != null) {
                        stackTrace = encodedStack.replace("\\n", "\n");
                    }
                }
                
                return new WatchDogRecord(timestamp, duration, stackTrace, type, eventId);
            }
        } catch (NumberFormatException e) {
            AnrLogger.e(PREFIX, "deserializeRecord: Number format error in: " + serialized, e);
        } catch (Exception e) {
            AnrLogger.e(PREFIX, "deserializeRecord: Failed to parse: " + serialized, e);
        }
        // Null makes loadRecords count this entry as failed and leave it out.
        return null;
    }

    private String formatTimestamp(long timestamp) {
        // A new formatter each call means no instance is shared between threads; times are shown
        // in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date(timestamp));
    }

    /**
     * ANR Record data class
     */
    public static class WatchDogRecord {
        public long timestamp;
        public long duration;
        public String stackTrace;
        public String type;
        public String eventId;
        /**
         * Not stored. On load the constructor refills these from the current process and device,
         * so pid belongs to the process that read the record.
         */
        public int pid;
        public int apiLevel;
        public String packageName;
        public String appVersion;
        public String deviceBrand;
        public String deviceModel;
        /**
         * Set to true by the constructor and not stored, so printStorageData counts every loaded
         * record as perceivable.
         */
        public boolean isPerceivable;

        public WatchDogRecord(long timestamp, long duration, String stackTrace, String type, String eventId) {
            this.timestamp = timestamp;
            this.duration = duration;
            this.stackTrace = stackTrace;
            this.type = type;
            this.eventId = eventId;
            this.pid = android.os.Process.myPid();
            this.apiLevel = Build.VERSION.SDK_INT;
            this.packageName = "";
            this.appVersion = "";
            this.deviceBrand = Build.BRAND;
            this.deviceModel = Build.MODEL;
            this.isPerceivable = true;
        }

        public String getFormattedTimestamp() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            return sdf.format(new Date(timestamp));
        }

        public String getFormattedDuration() {
            // Example: 6250 gives "6s 250ms", and 800 gives "800ms".
            long seconds = duration / 1000;
            long millis = duration % 1000;
            if (seconds > 0) {
                return seconds + "s " + millis + "ms";
            }
            return duration + "ms";
        }

        /**
         * Example: five lines with maxLines 2 give the first two lines, then "... (3 more lines)"
         * on its own line.
         */
        public String getStackTracePreview(int maxLines) {
            if (stackTrace == null) return "";
            String[] lines = stackTrace.split("\n");
            StringBuilder sb = new StringBuilder();
            int lineCount = 0;
            for (String line : lines) {
                if (lineCount >= maxLines) break;
                if (lineCount > 0) sb.append("\n");
                sb.append(line);
                lineCount++;
            }
            if (lines.length > maxLines) {
                sb.append("\n... (" + (lines.length - maxLines) + " more lines)");
            }
            return sb.toString();
        }

        public boolean isPerceivable() {
            return isPerceivable;
        }

        @Override
        public String toString() {
            return "WatchDogRecord{" +
                    "eventId='" + eventId + '\'' +
                    ", timestamp=" + timestamp + " (" + getFormattedTimestamp() + ")" +
                    ", duration=" + duration + " (" + getFormattedDuration() + ")" +
                    ", type='" + type + '\'' +
                    ", pid=" + pid +
                    ", perceivable=" + isPerceivable +
                    '}';
        }
    }
}
