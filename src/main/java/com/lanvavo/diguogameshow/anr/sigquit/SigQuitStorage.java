/*
 * Keeps up to 20 SigQuit records in one SharedPreferences file, as numbered entries sigquit_0 to
 * sigquit_(n-1) plus a "sigquit_count" key, with each record encoded as a two-line, pipe-separated
 * string. Every store loads the whole list, rejects a duplicate eventId, puts the new record in
 * front, trims to capacity and rewrites all entries. Reading through getStoredRecords first
 * imports native JSON reports from NativeSigQuitFileReader. Only reports newer than a saved anchor
 * timestamp are converted and sent through the same store path, and the anchor then moves to the
 * newest imported timestamp. The entries, the count key and the anchor key all share the
 * "sigquit_" prefix.
 */
package com.lanvavo.diguogameshow.anr.sigquit;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvavo.diguogameshow.anr.AnrLogger;
import com.lanvavo.diguogameshow.anr.AnrType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SigQuitStorage {
    private static final String PREFIX = "[BaseLinkAnrSigQuitStorage] ";
    
    private static final String PREFS_NAME = "baselink_sigquit_storage";
    private static final int STORAGE_CAPACITY = 20; // 存储容量
    /**
     * This is also the start of the count key and the anchor key, so a prefix scan over all keys
     * catches those two as well.
     */
    private static final String PREFIX_STORAGE = "sigquit_";
    /**
     * Import anchor: native reports at or before this time are not imported again, even after
     * their records have been trimmed out of storage.
     */
    private static final String KEY_LAST_IMPORTED_TIMESTAMP = "sigquit_last_import_timestamp";
    
    /**
     * Application context, used for the native file scans.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    public SigQuitStorage(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // getRecordCount reads the stored count key, so the logged number is the count written
        // last, not the number of records that still parse.
        AnrLogger.d(PREFIX, "Initialized: capacity=" + STORAGE_CAPACITY + ", prefsName=" + PREFS_NAME + ", currentRecords=" + getRecordCount());
    }

    /**
     * Returns false only when an existing record already has the same non-empty eventId. Otherwise
     * the record is stored and true is returned. List position follows store order, not timestamp.
     */
    public boolean storeRecord(SigQuitRecord record) {
        AnrLogger.d(PREFIX, "storeRecord: eventId=" + record.eventId + ", timestamp=" + formatTimestamp(record.timestamp));
        
        List<SigQuitRecord> existingRecords = loadRecords();
        
        if (isDuplicate(record, existingRecords)) {
            AnrLogger.d(PREFIX, "storeRecord: Duplicate record found, skipping");
            return false;
        }
        
        // 新记录放在最前，超出容量时丢弃最旧的记录
        List<SigQuitRecord> updatedRecords = new ArrayList<>();
        updatedRecords.add(record);
        updatedRecords.addAll(existingRecords);
        
        // Example: 20 stored plus the new one makes 21, so trimmedCount is 1 and subList keeps
        // indexes 0 to 19, dropping the earliest-stored entry at the end.
        if (updatedRecords.size() > STORAGE_CAPACITY) {
            int trimmedCount = updatedRecords.size() - STORAGE_CAPACITY;
            updatedRecords = updatedRecords.subList(0, STORAGE_CAPACITY);
            AnrLogger.d(PREFIX, "storeRecord: Trimmed " + trimmedCount + " old records");
        }
        
        // apply updates the in-memory preferences at once, so a following loadRecords, such as the
        // next store in an import loop, sees this list before the disk write ends.
        saveToStorage(updatedRecords);
        // The dump also rescans the native folder, so each successful store costs one directory
        // scan plus a parse of every matching file.
        printStorageData();
        return true;
    }

    /**
     * Import runs on every call, so reading may also write records and move the anchor. The native
     * list arrives newest first and each store prepends, so a batch of imports ends up at the
     * front of the list oldest first.
     */
    public List<SigQuitRecord> getStoredRecords() {
        importNativeRecordsIfNeeded();
        return loadRecords();
    }

    /**
     * Reads only the saved count, which is 0 when nothing was ever saved or after clearAllRecords.
     */
    public int getRecordCount() {
        return mPrefs.getInt("sigquit_count", 0);
    }

    public void clearAllRecords() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // The prefix scan removes every entry, the "sigquit_count" key and the anchor. The next
        // getStoredRecords therefore imports again every native file with a positive timestamp, up
        // to capacity.
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(PREFIX_STORAGE)) {
                editor.remove(key);
            }
        }
        editor.remove(KEY_LAST_IMPORTED_TIMESTAMP);
        editor.apply();
        AnrLogger.d(PREFIX, "clearAllRecords: All records cleared");
    }

    public void printStorageData() {
        AnrLogger.d(PREFIX, "==================== SIGQUIT STORAGE DATA ====================");
        
        // Load Java SharedPreferences data
        List<SigQuitRecord> javaRecords = loadRecords();
        long currentAnchor = getLastImportedTimestamp();
        // Load native file data
        List<NativeSigQuitFileReader.NativeAnrFileData> nativeRecords = NativeSigQuitFileReader.getNativeAnrFiles(mContext);
        
        // An imported native file stays on disk, so it counts in both totals.
        int totalCount = javaRecords.size() + nativeRecords.size();
        AnrLogger.d(PREFIX, "Total records: " + totalCount + " (Java: " + javaRecords.size() + ", Native: " + nativeRecords.size() + ") (capacity: " + STORAGE_CAPACITY + ")");
        AnrLogger.d(PREFIX, "Current import anchor: " + currentAnchor + " (" + formatTimestamp(currentAnchor) + ")");
        
        if (!nativeRecords.isEmpty()) {
            AnrLogger.d(PREFIX, "--- Native File Storage (" + nativeRecords.size() + " records) ---");
            int index = 0;
            for (NativeSigQuitFileReader.NativeAnrFileData record : nativeRecords) {
                index++;
                AnrLogger.d(PREFIX, "[" + index + "/" + nativeRecords.size() + "] " +
                    "eventId=" + record.eventId + ", " +
                    "timestamp=" + record.getTimestampString() + ", " +
                    "pid=" + record.pid + ", " +
                    "tid=" + record.mainThreadId + ", " +
                    "thread=" + record.mainThreadName + ", " +
                    "apiLevel=" + record.apiLevel + ", " +
                    "device=" + record.deviceBrand + " " + record.deviceModel);
            }
        }

        // The Java section and its statistics are printed only while AnrLogger reports itself
        // enabled. The native section above is not behind this check.
        if (AnrLogger.isEnabled() && !javaRecords.isEmpty()) {
            // The heading is needed only to tell the two lists apart when both are present.
            if (!nativeRecords.isEmpty()) {
                AnrLogger.d(PREFIX, "--- Java SharedPreferences (" + javaRecords.size() + " records) ---");
            }
            
            int index = 0;
            int perceivableCount = 0;
            
            for (SigQuitRecord record : javaRecords) {
                index++;
                if (record.isPerceivable()) {
                    perceivableCount++;
                }
                
                AnrLogger.d(PREFIX, "[" + index + "/" + javaRecords.size() + "] " + 
                    "eventId=" + record.eventId + ", " +
                    "timestamp=" + formatTimestamp(record.timestamp) + ", " +
                    "signal=" + record.signalNumber + ", " +
                    "type=" + record.type);
            }
            
            AnrLogger.d(PREFIX, "Statistics (Java):");
            AnrLogger.d(PREFIX, "  Total: " + javaRecords.size());
            AnrLogger.d(PREFIX, "  Perceivable (foreground): " + perceivableCount);
        }
        
        if (nativeRecords.isEmpty() && javaRecords.isEmpty()) {
            AnrLogger.d(PREFIX, "Storage is empty");
        }
        AnrLogger.d(PREFIX, "============================================================");
    }

    /**
     * Both bounds are inclusive, and the result keeps the stored order. Unlike getStoredRecords,
     * this does not import native files first. A startTime greater than endTime gives an empty
     * list.
     */
    public List<SigQuitRecord> getRecordsInRange(long startTime, long endTime) {
        List<SigQuitRecord> records = loadRecords();
        List<SigQuitRecord> result = new ArrayList<>();
        
        for (SigQuitRecord record : records) {
            if (record.timestamp >= startTime && record.timestamp <= endTime) {
                result.add(record);
            }
        }
        
        return result;
    }

    private List<SigQuitRecord> loadRecords() {
        List<SigQuitRecord> records = new ArrayList<>();
        int count = mPrefs.getInt("sigquit_count", 0);
        int failedCount = 0;
        
        // Walks indexes 0 to count-1. A missing entry is skipped silently, while one that fails to
        // parse is counted and logged. Both are left out, so the list can be shorter than the
        // count.
        for (int i = 0; i < count; i++) {
            String key = PREFIX_STORAGE + i;
            String recordStr = mPrefs.getString(key, null);
            if (recordStr != null) {
                SigQuitRecord record = deserializeRecord(recordStr);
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

    private void importNativeRecordsIfNeeded() {
        List<SigQuitRecord> existingRecords = loadRecords();
        Set<String> existingEventIds = buildExistingEventIds(existingRecords);
        long anchorTimestamp = getLastImportedTimestamp();

        List<NativeSigQuitFileReader.NativeAnrFileData> nativeRecords = NativeSigQuitFileReader.getNativeAnrFiles(mContext);
        if (nativeRecords.isEmpty()) {
            AnrLogger.d(PREFIX, "importNativeRecordsIfNeeded: No native records found");
            return;
        }
        AnrLogger.d(PREFIX, "importNativeRecordsIfNeeded: Start importing, anchor=" + anchorTimestamp +
            " (" + formatTimestamp(anchorTimestamp) + ")");

        int importedCount = 0;
        int skippedByTimestamp = 0;
        int skippedByEventId = 0;
        int failedCount = 0;
        // Starts at the anchor, so the anchor can only move forward.
        long maxImportedTimestamp = anchorTimestamp;

        for (NativeSigQuitFileReader.NativeAnrFileData nativeRecord : nativeRecords) {
            // Only strictly newer reports pass: with anchor 1000, reports at 1500, 1000 and 800
            // give one candidate, 1500.
            if (nativeRecord.timestamp <= anchorTimestamp) {
                skippedByTimestamp++;
                continue;
            }

            // An empty or missing eventId is never matched, so such reports rely on the timestamp
            // filter alone.
            if (!isNullOrEmpty(nativeRecord.eventId) && existingEventIds.contains(nativeRecord.eventId)) {
                skippedByEventId++;
                continue;
            }

            SigQuitRecord record = toSigQuitRecord(nativeRecord);
            if (record == null) {
                failedCount++;
                continue;
            }

            // storeRecord reloads and rewrites the whole list each time, and returns false only
            // for a duplicate eventId. Adding the new id to the set lets a second report with the
            // same id in this batch be skipped before conversion.
            if (storeRecord(record)) {
                if (!isNullOrEmpty(record.eventId)) {
                    existingEventIds.add(record.eventId);
                }
                importedCount++;
                if (record.timestamp > maxImportedTimestamp) {
                    maxImportedTimestamp = record.timestamp;
                }
            } else {
                failedCount++;
            }
        }

        // When nothing is imported the anchor stays unchanged, even if every report was filtered
        // out.
        if (importedCount > 0) {
            // Written after the last storeRecord, once for the whole import.
            setLastImportedTimestamp(maxImportedTimestamp);
        }
        AnrLogger.d(PREFIX, "importNativeRecordsIfNeeded: native=" + nativeRecords.size() +
            ", filteredByTimestamp=" + skippedByTimestamp +
            ", filteredByEventId=" + skippedByEventId +
            ", imported=" + importedCount +
            ", failed=" + failedCount +
            ", newAnchor=" + getLastImportedTimestamp() +
            " (" + formatTimestamp(getLastImportedTimestamp()) + ")");
    }

    private void saveToStorage(List<SigQuitRecord> records) {
        SharedPreferences.Editor editor = mPrefs.edit();
        
        // Clear existing entries (the import anchor shares the prefix and is kept)
        for (String key : mPrefs.getAll().keySet()) {
            // The count key matches the prefix and is removed here too, but the putInt below in
            // the same editor wins over that removal. Clearing everything first also drops stale
            // entries above the new size.
            if (key.startsWith(PREFIX_STORAGE) && !key.equals(KEY_LAST_IMPORTED_TIMESTAMP)) {
                editor.remove(key);
            }
        }
        
        // Save new records
        for (int i = 0; i < records.size(); i++) {
            SigQuitRecord record = records.get(i);
            String key = PREFIX_STORAGE + i;
            editor.putString(key, serializeRecord(record));
        }
        
        editor.putInt("sigquit_count", records.size());
        editor.apply();
        
        AnrLogger.d(PREFIX, "saveToStorage: Saved " + records.size() + " records");
    }

    private Set<String> buildExistingEventIds(List<SigQuitRecord> existingRecords) {
        Set<String> eventIds = new HashSet<>();
        for (SigQuitRecord record : existingRecords) {
            if (!isNullOrEmpty(record.eventId)) {
                eventIds.add(record.eventId);
            }
        }
        return eventIds;
    }

    private long getLastImportedTimestamp() {
        // Returns 0 when no import has happened yet or after clearAllRecords, so every report with
        // a positive timestamp then passes the filter.
        return mPrefs.getLong(KEY_LAST_IMPORTED_TIMESTAMP, 0L);
    }

    private void setLastImportedTimestamp(long timestamp) {
        mPrefs.edit().putLong(KEY_LAST_IMPORTED_TIMESTAMP, timestamp).apply();
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private SigQuitRecord toSigQuitRecord(NativeSigQuitFileReader.NativeAnrFileData nativeRecord) {
        // Rejects a zero or negative timestamp, which is what a file without that key parses to.
        if (nativeRecord.timestamp <= 0) {
            AnrLogger.w(PREFIX, "toSigQuitRecord: Skip invalid timestamp, file=" + nativeRecord.filename);
            return null;
        }

        // Only the pid, package, version, API level and device fields carry over. The native
        // report's thread id and name, reason, duration, thread count and file details are
        // dropped.
        SigQuitRecord record = new SigQuitRecord(
            nativeRecord.timestamp,
            3,
            nativeRecord.stackTrace,
            AnrType.SIGQUIT.getName(),
            nativeRecord.eventId
        );
        record.pid = nativeRecord.pid;
        record.packageName = nativeRecord.packageName;
        record.appVersion = nativeRecord.appVersion;
        record.apiLevel = nativeRecord.apiLevel;
        record.deviceBrand = nativeRecord.deviceBrand;
        record.deviceModel = nativeRecord.deviceModel;
        // Imported native SigQuit records are marked as perceivable
        record.isPerceivable = true;
        return record;
    }

    private boolean isDuplicate(SigQuitRecord record, List<SigQuitRecord> existingRecords) {
        for (SigQuitRecord existing : existingRecords) {
            // A null or empty eventId on the existing record is skipped. A null eventId on the new
            // record never equals anything.
            if (!isNullOrEmpty(existing.eventId) && existing.eventId.equals(record.eventId)) {
                return true;
            }
        }
        return false;
    }

    private String serializeRecord(SigQuitRecord record) {
        // Format: timestamp|signalNumber|stackTraceFrameCount|type|eventId|stackTrace, then, after a
        // line break (the stack trace's own are escaped),
        // pid|apiLevel|isPerceivable|packageName|appVersion|deviceBrand|deviceModel
        int frameCount = record.stackTrace != null ? record.stackTrace.split("\n").length : 0;
        // Escaping line breaks keeps the first raw line break as the boundary between the two
        // lines. The trace needs no pipe escaping, because it is the last field of the first line
        // and deserializeRecord stops splitting after five separators.
        String stackTrace = record.stackTrace != null ? record.stackTrace.replace("\n", "\\n") : "";
        String eventId = escapeSeparator(record.eventId);
        return record.timestamp + "|" + record.signalNumber + "|" + frameCount + "|" + 
               (record.type != null ? record.type : "SIGQUIT") + "|" +
               eventId + "|" + stackTrace + "\n" +
               record.pid + "|" + record.apiLevel + "|" + record.isPerceivable + "|" +
               escapeSeparator(record.packageName) + "|" + escapeSeparator(record.appVersion) + "|" +
               escapeSeparator(record.deviceBrand) + "|" + escapeSeparator(record.deviceModel);
    }

    private String escapeSeparator(String value) {
        // A null value becomes "", so a null field reads back as "" after a round trip.
        return value != null ? value.replace("|", "\\|") : "";
    }

    private SigQuitRecord deserializeRecord(String serialized) {
        try {
            String[] lines = serialized.split("\n", 2);
            // The lookbehind splits only at pipes not preceded by a backslash. The limit of 6
            // keeps any pipes in the stack trace inside the last part, and a positive limit also
            // keeps trailing empty fields. Example: "1000|3|2|SIGQUIT|ev1|at a\nat b", with \n in
            // its escaped two-character form, gives timestamp 1000, signal 3, type SIGQUIT,
            // eventId ev1 and a two-line trace.
            String[] parts = lines[0].split("(?<!\\\\)\\|", 6);
            // Fewer than five fields, such as a string with no pipes, falls through to return
            // null.
            if (parts.length >= 5) {
                long timestamp = Long.parseLong(parts[0]);
                int signalNumber = Integer.parseInt(parts[1]);
                // Frame count is only validated, not kept
                Integer.parseInt(parts[2]);
                String type = parts[3];
                // Restore escaped separators
                String eventId = parts[4].replace("\\|", "|");
                String stackTrace = "";
                
                if (parts.length > 5) {
                    stackTrace = parts[5] != null ? parts[5].replace("\\n", "\n") : "";
                }
                
                SigQuitRecord record = new SigQuitRecord(timestamp, signalNumber, stackTrace, type, eventId);
                // A record stored without the second line keeps the constructor's values
                if (lines.length > 1) {
                    // Seven fields are needed here. A shorter second line throws an index error,
                    // which is caught below, and the whole record is dropped.
                    String[] details = lines[1].split("(?<!\\\\)\\|", 7);
                    record.pid = Integer.parseInt(details[0]);
                    record.apiLevel = Integer.parseInt(details[1]);
                    record.isPerceivable = Boolean.parseBoolean(details[2]);
                    record.packageName = details[3].replace("\\|", "|");
                    record.appVersion = details[4].replace("\\|", "|");
                    record.deviceBrand = details[5].replace("\\|", "|");
                    record.deviceModel = details[6].replace("\\|", "|");
                }
                return record;
            }
        } catch (NumberFormatException e) {
            // Any failure is logged with the full serialized text and turns into null, which
            // loadRecords counts as failed.
            AnrLogger.e(PREFIX, "deserializeRecord: Number format error in: " + serialized, e);
        } catch (Exception e) {
            AnrLogger.e(PREFIX, "deserializeRecord: Failed to parse: " + serialized, e);
        }
        return null;
    }

    private String formatTimestamp(long timestamp) {
        // Locale.US fixes the digit style, while the device's default time zone still applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp));
    }
}
