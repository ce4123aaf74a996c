package com.lanvavo.diguogameshow.anr;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lanvavo.diguogameshow.anr.exitinfo.ExitInfoMonitor;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitRecord;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitStorage;
import com.lanvavo.diguogameshow.anr.watchdog.ANRWatchDogWrapper;
import com.lanvavo.diguogameshow.anr.watchdog.WatchDogStorage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ANR Manager - Main entry point for ANR detection and monitoring.
 * 
 * <p>This manager coordinates multiple ANR detection mechanisms:</p>
 * <ul>
 * <li>SIGQUIT signal handlers (native layer)</li>
 * <li>ExitInfo monitoring (API 30+)</li>
 * <li>WatchDog thread (main thread blocking)</li>
 * </ul>
 */
public class AnrManager {
    private static final String PREFIX = "[BaseLinkAnrManager] ";
    
    private final Context mContext;
    private AnrConfig mConfig;
    private AnrListener mListener;
    
    private AnrReporter mReporter;
    
    // Native methods
    private static native void nativeInitialize(AnrConfig config, AnrListener listener);
    private static native void nativeStart();
    private static native void nativeStop();
    private static native boolean nativeIsRunning();
    private static native void nativeSetFileStorageDir(String dirPath);
    private static native String nativeTestSigquit();
    
    /**
     * Statistics data class
     */
    public static class Statistics {
        /** Count of SIGQUIT ANRs detected */
        public int sigquitCount;
        /** Count of ExitInfo ANRs detected */
        public int exitInfoCount;
        /** Count of WatchDog ANRs detected */
        public int watchdogCount;
        /** Total ANR count */
        public int totalAnrCount;
        
        public Statistics() {
            reset();
        }
        
        public void reset() {
            sigquitCount = 0;
            exitInfoCount = 0;
            watchdogCount = 0;
            totalAnrCount = 0;
        }
    }
    
    private static AnrManager sInstance;
    private static final Object sLock = new Object();
    private boolean mRunning;
    private WatchDogStorage mWatchDogStorage;
    private SigQuitStorage mSigQuitStorage;
    private ANRWatchDogWrapper mWatchDogWrapper;
    private ExitInfoMonitor mExitInfoMonitor;
    
    private AnrManager(Context context) {
        // Holding the application context keeps this process-wide singleton from retaining an
        // Activity.
        mContext = context.getApplicationContext();
        mRunning = false;
    }
    
    /**
     * Get singleton instance of AnrManager
     */
    public static AnrManager getInstance(Context context) {
        // The lock makes sure only one instance is ever created. The context argument is used only
        // on the first call and ignored afterwards.
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new AnrManager(context);
            }
            return sInstance;
        }
    }
    
    /**
     * Initialize the ANR monitoring system.
     * 
     * @param config ANR configuration
     */
    public void initialize(AnrConfig config) {
        // mConfig doubles as the "initialized" flag: start(), stop() and the test methods all
        // return early while it is null.
        mConfig = config;
        AnrLogger.setEnabled(config.logEnabled);
        AnrLogger.d(PREFIX, "initialize: " + config);
        
        // Initialize SigQuit storage if enabled
        if (config.sigquitEnabled) {
            mSigQuitStorage = new SigQuitStorage(mContext);
            
            // Set file storage directory for native ANR records
            File anrDir = new File(mContext.getFilesDir(), "anr");
            if (!anrDir.exists()) {
                anrDir.mkdirs();
            }
            // The directory is created before its path is handed to the native layer, which writes
            // its ANR records there.
            nativeSetFileStorageDir(anrDir.getAbsolutePath());
            
            // Initialize native layer with a listener that handles detected ANRs
            nativeInitialize(config, new AnrListener() {
                @Override
                public void onAnrDetected(AnrData anrData) {
                    handleSigquitAnr(anrData);
                }
            });
        }
        
        // Initialize ExitInfo monitor if enabled (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && config.exitInfoEnabled) {
            initExitInfoMonitor(config);
        }
        
        // Initialize WatchDog if enabled
        if (config.watchdogEnabled) {
            mWatchDogStorage = new WatchDogStorage(mContext);
            
            // Initialize WatchDog wrapper with configurable parameters
            mWatchDogWrapper = new ANRWatchDogWrapper(
                    config.watchdogTimeoutMs,     // anrTimeoutMs: ANR timeout threshold
                    5000L,                         // checkIntervalMs: 5 seconds check interval
                    config.watchdogDedupeWindowMs  // dedupeWindowMs: Dedupe window
            );
            
            AnrLogger.i(PREFIX, "WatchDog initialized with timeout: " + config.watchdogTimeoutMs + 
                    "ms, dedupe window: " + config.watchdogDedupeWindowMs + "ms");
            
            // Set callback to handle WatchDog ANR detections
            mWatchDogWrapper.setCallback(new ANRWatchDogWrapper.Callback() {
                @Override
                public void onAnrDetected(long timestamp, String mainStack, long durationMs) {
                    handleWatchDogAnr(timestamp, mainStack, durationMs);
                }
            });
        }
    }
    
    /**
     * Initialize ExitInfo monitor for Android 11+ ANR detection.
     */
    private void initExitInfoMonitor(AnrConfig config) {
        mExitInfoMonitor = new ExitInfoMonitor(mContext);
        mExitInfoMonitor.setCallback(new ExitInfoMonitor.Callback() {
            @Override
            public void onExitRecordsCollected(List<ExitInfoMonitor.ExitRecord> records) {
                handleExitInfoRecords(records);
            }
        });
        AnrLogger.i(PREFIX, "ExitInfo monitor initialized");
    }
    
    /**
     * Start ANR monitoring. Does nothing if not initialized or already running.
     */
    public void start() {
        AnrLogger.d(PREFIX, "start");
        
        if (mConfig == null) {
            AnrLogger.e(PREFIX, "start failed: AnrManager is not initialized, call initialize() first");
            return;
        }
        
        // A second start() is ignored, so no component is started twice.
        if (mRunning) {
            AnrLogger.w(PREFIX, "Already running");
            return;
        }
        
        // Start SIGQUIT monitoring if enabled
        if (mConfig.sigquitEnabled) {
            nativeStart();
            AnrLogger.i(PREFIX, "SIGQUIT monitoring started");
        }
        
        // Start ExitInfo monitor if enabled (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mExitInfoMonitor != null) {
            mExitInfoMonitor.start();
            AnrLogger.i(PREFIX, "ExitInfo monitor started");
        }
        
        // Start WatchDog if enabled
        if (mWatchDogWrapper != null) {
            // Print existing records before starting
            if (mWatchDogStorage != null) {
                // Records are logged before the watchdog starts, so the output shows only records
                // kept from earlier runs.
                mWatchDogStorage.printStorageData();
            }
            mWatchDogWrapper.start();
            AnrLogger.i(PREFIX, "WatchDog started");
        }
        
        // Print SigQuit records
        if (mSigQuitStorage != null) {
            mSigQuitStorage.printStorageData();
        }
        
        // The flag is set only after every enabled component has started. If one throws, mRunning
        // stays false.
        mRunning = true;
        AnrLogger.i(PREFIX, "ANR monitoring started");
    }
    
    /**
     * Stop ANR monitoring.
     */
    public void stop() {
        // Stop runs in the reverse order of start(): watchdog, then ExitInfo, then native.
        if (mConfig == null) {
            AnrLogger.e(PREFIX, "stop failed: not initialized");
            return;
        }
        
        AnrLogger.d(PREFIX, "stop");
        
        // Stopping when not running is a no-op, so repeated stop() calls are harmless.
        if (!mRunning) {
            return;
        }
        
        // Stop WatchDog if running
        if (mWatchDogWrapper != null) {
            mWatchDogWrapper.stop();
        }
        
        // Stop ExitInfo monitor if running (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mExitInfoMonitor != null) {
            mExitInfoMonitor.stop();
        }
        
        // Stop native SIGQUIT monitoring if enabled
        if (mConfig.sigquitEnabled) {
            nativeStop();
        }
        
        mRunning = false;
        AnrLogger.i(PREFIX, "ANR monitoring stopped");
    }
    
    /**
     * Set ANR event listener.
     */
    public void setListener(AnrListener listener) {
        mListener = listener;
    }
    
    /**
     * Set snapshot reporter for reporting ANR events.
     * 
     * @param reporter Implementation to handle ANR event reporting
     */
    public void setReporter(AnrReporter reporter) {
        this.mReporter = reporter;
    }
    
    /**
     * Check if ANR monitoring is running.
     */
    public boolean isRunning() {
        // The native layer is also asked here, so this returns false if native SIGQUIT monitoring
        // is not running even though mRunning is true.
        return mConfig != null && mRunning && 
               (!mConfig.sigquitEnabled || nativeIsRunning());
    }
    
    /**
     * Get current configuration.
     */
    public AnrConfig getConfig() {
        return mConfig;
    }
    
    /**
     * Get WatchDog storage for accessing stored WatchDog records.
     */
    public WatchDogStorage getWatchDogStorage() {
        return mWatchDogStorage;
    }
    
    /**
     * Get SigQuit storage for accessing stored SIGQUIT records.
     */
    public SigQuitStorage getSigQuitStorage() {
        return mSigQuitStorage;
    }
    
    /**
     * Get ANR statistics.
     * 
     * @return Statistics object with current counts
     */
    public Statistics getStatistics() {
        // Each call builds a fresh snapshot. Only watchdogCount is read from a live source; the
        // other fields keep the zero set by reset().
        Statistics stats = new Statistics();
        
        if (mWatchDogWrapper != null) {
            stats.watchdogCount = mWatchDogWrapper.getAnrCount();
        }
        
        return stats;
    }
    
    /**
     * Test SIGQUIT handler functionality through the native layer.
     * This method is for testing and debugging purposes only.
     * 
     * @return String containing the test results and logs
     */
    public String testSigquitHandler() {
        if (mConfig == null) {
            AnrLogger.e(PREFIX, "testSigquitHandler failed: not initialized");
            return "Not initialized";
        }
        
        AnrLogger.d(PREFIX, "testSigquitHandler: Testing SIGQUIT handler");
        
        if (mConfig.sigquitEnabled) {
            // Throwable is caught so that Errors such as UnsatisfiedLinkError come back as a
            // message instead of propagating.
            try {
                String testResult = nativeTestSigquit();
                AnrLogger.i(PREFIX, "testSigquitHandler: SIGQUIT handler test completed");
                
                // Print detailed test results to logcat
                AnrLogger.d(PREFIX, "testSigquitHandler results:\n" + testResult);
                return testResult;
            } catch (Throwable e) {
                AnrLogger.e(PREFIX, "testSigquitHandler: Test failed", e);
                return "Test failed: " + e.getMessage();
            }
        } else {
            String msg = "SIGQUIT monitoring is disabled";
            AnrLogger.w(PREFIX, "testSigquitHandler: " + msg);
            return msg;
        }
    }
    
    /**
     * Test WatchDog handler functionality.
     * Simulates a WatchDog ANR detection for testing purposes.
     * This method is for testing and debugging purposes only.
     */
    public void testWatchDogHandler() {
        if (mConfig == null) {
            AnrLogger.e(PREFIX, "testWatchDogHandler failed: not initialized");
            return;
        }
        
        AnrLogger.d(PREFIX, "testWatchDogHandler: Testing WatchDog handler");
        
        if (!mConfig.watchdogEnabled || mWatchDogWrapper == null) {
            AnrLogger.w(PREFIX, "testWatchDogHandler: WatchDog monitoring is disabled");
            return;
        }
        
        try {
            // Generate a mock stack trace
            String mockStackTrace = "Test WatchDog ANR\n" +
                    "at com.lanvavo.diguogameshow.anr.AnrManager.testWatchDogHandler(AnrManager.java:" +
                    new Throwable().getStackTrace()[0].getLineNumber() + ")\n" +
                    "at java.lang.reflect.Method.invoke(Native Method)\n" +
                    "Main Thread State: RUNNABLE\n" +
                    "Thread: main (tid=1)";
            
            // Simulate a 5-second ANR
            long durationMs = 5000;
            long timestamp = System.currentTimeMillis();
            
            // Directly call the handler
            handleWatchDogAnr(timestamp, mockStackTrace, durationMs);
            
            AnrLogger.i(PREFIX, "testWatchDogHandler: WatchDog handler test completed");
            
        } catch (Throwable e) {
            AnrLogger.e(PREFIX, "testWatchDogHandler: Test failed", e);
        }
    }
    
    /**
     * Test ExitInfo handler functionality.
     * Simulates an ExitInfo ANR detection for testing purposes.
     * This method is for testing and debugging purposes only.
     */
    public void testExitInfoHandler() {
        if (mConfig == null) {
            AnrLogger.e(PREFIX, "testExitInfoHandler failed: not initialized");
            return;
        }
        
        AnrLogger.d(PREFIX, "testExitInfoHandler: Testing ExitInfo handler");
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !mConfig.exitInfoEnabled) {
            AnrLogger.w(PREFIX, "testExitInfoHandler: ExitInfo monitoring is disabled or not supported (requires API 30+)");
            return;
        }
        
        try {
            // Create a mock ExitRecord using reflection to access private constructor
            long timestamp = System.currentTimeMillis();
            
            // Use reflection to create ExitRecord instance
            Class<?> exitRecordClass = ExitInfoMonitor.ExitRecord.class;
            // The declared constructor is looked up by its exact (long, int, int, String, int)
            // signature. If that signature changes, the NoSuchMethodException is caught below and
            // only logged.
            Constructor<?> constructor = exitRecordClass.getDeclaredConstructor(
                    long.class, int.class, int.class, String.class, int.class);
            constructor.setAccessible(true);
            
            // The value 200 equals RunningAppProcessInfo.IMPORTANCE_VISIBLE.
            Object mockRecord = constructor.newInstance(
                    timestamp,                              // timestamp
                    ApplicationExitInfo.REASON_ANR,         // reason
                    200,                                    // importance
                    "com.lanvavo.solitaire6",                 // processName
                    android.os.Process.myPid()              // pid
            );
            
            // Call the handler
            List<ExitInfoMonitor.ExitRecord> mockRecords = new ArrayList<>();
            mockRecords.add((ExitInfoMonitor.ExitRecord) mockRecord);
            
            // The mock passes through the same ANR and perceivable filter as real records. If
            // isPerceivable() rejects it, nothing is reported.
            handleExitInfoRecords(mockRecords);
            
            AnrLogger.i(PREFIX, "testExitInfoHandler: ExitInfo handler test completed");
            
        } catch (Throwable e) {
            AnrLogger.e(PREFIX, "testExitInfoHandler: Test failed", e);
        }
    }
    
    /**
     * Represents a stored ANR record from any source (SigQuit, ExitInfo, or WatchDog).
     */
    public static class StoredAnrRecord {
        /**
         * Text fields default to empty strings, so fields a builder leaves unset are never null.
         */
        public String source = "";
        public String eventId = "";
        public long timestamp;
        public long duration;
        public String stackTrace = "";
        public String reason = "";
        public String threadName = "";
        public String processName = "";
        public int pid;
        public int apiLevel;
        public String packageName = "";
        public String appVersion = "";
        public String deviceBrand = "";
        public String deviceModel = "";
        public boolean isPerceivable;
    }
    
    /**
     * Get all stored ANR records that are perceivable by the user.
     * This includes ANR events from ExitInfo, WatchDog and SigQuit sources.
     * 
     * @return List of stored ANR records (only perceivable events)
     */
    public List<StoredAnrRecord> getStoredAnrRecords() {
        // Results are grouped by source (ExitInfo, then WatchDog, then SigQuit) and are not sorted
        // by timestamp. One ANR seen by several sources appears once per source, because nothing
        // merges them.
        List<StoredAnrRecord> records = new ArrayList<>();
        
        // Collect ExitInfo records if available (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mExitInfoMonitor != null) {
            for (ExitInfoMonitor.ExitRecord exitRecord : mExitInfoMonitor.getStoredRecords()) {
                // Filter: only ANR records and perceivable ones
                if (exitRecord != null && 
                    exitRecord.reason == ApplicationExitInfo.REASON_ANR && 
                    exitRecord.isPerceivable()) {
                    records.add(buildExitInfoRecord(exitRecord));
                }
            }
        }
        
        // Collect WatchDog records if available
        if (mWatchDogStorage != null) {
            for (WatchDogStorage.WatchDogRecord watchdogRecord : mWatchDogStorage.getStoredRecords()) {
                // Filter: only perceivable ones
                if (watchdogRecord != null && watchdogRecord.isPerceivable()) {
                    records.add(buildWatchDogRecord(watchdogRecord));
                }
            }
        }
        
        // Collect SigQuit records if available
        if (mSigQuitStorage != null) {
            for (SigQuitRecord sigquitRecord : mSigQuitStorage.getStoredRecords()) {
                // Filter: only perceivable ones
                if (sigquitRecord != null && sigquitRecord.isPerceivable()) {
                    records.add(buildSigQuitRecord(sigquitRecord));
                }
            }
        }
        
        return records;
    }
    
    /**
     * Handle WatchDog ANR detection - called when WatchDog detects an ANR.
     * Processes the detection through the unified path.
     */
    private void handleWatchDogAnr(long timestamp, String mainStackTop, long durationMs) {
        AnrLogger.d(PREFIX, "handleWatchDogAnr: timestamp=" + timestamp + 
                ", duration=" + durationMs);
        
        // Create AnrData object
        AnrData anrData = new AnrData();
        anrData.type = AnrType.WATCHDOG;
        anrData.timestamp = timestamp;
        anrData.stackTrace = mainStackTop;
        anrData.duration = durationMs;
        // The event id is built before the record, so the stored record and the reported AnrData
        // share the same id.
        anrData.eventId = generateEventId(AnrType.WATCHDOG, timestamp);
        // fillSystemInfo must run before the record is built, because the record copies package,
        // version, pid and API level from anrData.
        fillSystemInfo(anrData);
        
        // Store the record
        if (mWatchDogStorage != null) {
            WatchDogStorage.WatchDogRecord record = new WatchDogStorage.WatchDogRecord(
                    timestamp,
                    durationMs,
                    mainStackTop,
                    AnrType.WATCHDOG.getName(),  // source type for unified data structure
                    anrData.eventId  // event_id for unified building and deduplication
            );
            // Fill system information
            record.packageName = anrData.packageName;
            record.appVersion = anrData.appVersion;
            record.pid = anrData.pid;
            record.apiLevel = anrData.apiLevel;
            // WatchDog is always perceivable
            record.isPerceivable = true;
            
            mWatchDogStorage.storeRecord(record);
        }
        
        // Report to listener and snapshot reporter
        reportAnrEvent(anrData);
    }
    
    /**
     * Handle ExitInfo records collected from the system.
     * Filters for ANR records and processes them through the unified path.
     */
    private void handleExitInfoRecords(List<ExitInfoMonitor.ExitRecord> records) {
        AnrLogger.d(PREFIX, "handleExitInfoRecords: received " + records.size() + " records");
        
        for (ExitInfoMonitor.ExitRecord record : records) {
            // Only perceivable ANR exits are reported. Exit records are not written to any storage
            // by this class.
            if (record.reason == ApplicationExitInfo.REASON_ANR && record.isPerceivable()) {
                handleExitInfoAnr(record);
            }
        }
    }
    
    /**
     * Handle a single ExitInfo ANR record.
     * Processes the ANR detection through the unified path.
     */
    private void handleExitInfoAnr(ExitInfoMonitor.ExitRecord record) {
        AnrLogger.d(PREFIX, "handleExitInfoAnr: " + record);
        
        // Create AnrData object from ExitInfo record
        AnrData anrData = new AnrData();
        anrData.type = AnrType.EXIT_INFO;
        anrData.timestamp = record.timestamp;
        // Example: reason name "ANR" with importance 200 gives "ANR (importance=200)".
        anrData.anrReason = record.getReasonName() + " (importance=" + record.importance + ")";
        anrData.stackTrace = "Process: " + record.processName + ", PID: " + record.pid;
        anrData.isPerceivable = record.isPerceivable();
        anrData.eventId = generateEventId(AnrType.EXIT_INFO, record.timestamp);
        fillSystemInfo(anrData);
        
        // Report to listener and snapshot reporter
        reportAnrEvent(anrData);
    }
    
    /**
     * Handle SIGQUIT detection - called from the native layer.
     * Processes the detection through the unified path.
     */
    private void handleSigquitAnr(AnrData anrData) {
        AnrLogger.d(PREFIX, "handleSigquitAnr: timestamp=" + anrData.timestamp + 
                ", type=" + anrData.type);
        
        // Store the SigQuit record
        if (mSigQuitStorage != null) {
            // Unlike the watchdog path, fillSystemInfo is not called here. Every field, including
            // the event id, is copied exactly as the native layer supplied it, and device brand
            // and model are copied too.
            SigQuitRecord record = new SigQuitRecord(
                    anrData.timestamp,
                    3,  // SIGQUIT signal number
                    anrData.stackTrace,
                    AnrType.SIGQUIT.getName(),
                    anrData.eventId
            );
            record.packageName = anrData.packageName;
            record.appVersion = anrData.appVersion;
            record.pid = anrData.pid;
            record.apiLevel = anrData.apiLevel;
            record.deviceBrand = anrData.deviceBrand;
            record.deviceModel = anrData.deviceModel;
            record.isPerceivable = true;
            
            mSigQuitStorage.storeRecord(record);
        }
        
        // Report to listener and snapshot reporter
        reportAnrEvent(anrData);
    }
    
    /**
     * Report ANR event to listener and snapshot reporter.
     */
    private void reportAnrEvent(AnrData anrData) {
        // The listener runs before the reporter, on whatever thread the detector calls back on. An
        // exception thrown by the listener keeps the reporter from being called.
        if (mListener != null) {
            mListener.onAnrDetected(anrData);
        }
        if (mReporter != null) {
            mReporter.reportAnr(anrData);
        }
    }
    
    /**
     * Fill system information in AnrData (package name, version, etc.).
     * Ensures basic fields are populated when not already set.
     */
    private void fillSystemInfo(AnrData anrData) {
        // Only an empty or null package name triggers the lookup, so values already set by the
        // source are kept. On success appVersion is versionName, which may be null. If the lookup
        // fails, the version becomes an empty string.
        if (anrData.packageName == null || anrData.packageName.isEmpty()) {
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                anrData.packageName = mContext.getPackageName();
                anrData.appVersion = pi.versionName;
            } catch (Exception e) {
                anrData.packageName = mContext.getPackageName();
                anrData.appVersion = "";
            }
        }
        // Zero is treated as "not set" for both pid and apiLevel.
        if (anrData.pid == 0) {
            anrData.pid = android.os.Process.myPid();
        }
        if (anrData.apiLevel == 0) {
            anrData.apiLevel = Build.VERSION.SDK_INT;
        }
    }
    
    /**
     * Build event ID for first-time reporting.
     * @param type ANR type
     * @param timestamp ANR timestamp
     * @return formatted event ID string
     */
    private String generateEventId(AnrType type, long timestamp) {
        // Locale.ROOT keeps the lowercasing independent of the device locale; a Turkish locale,
        // for example, would change the letter "I". The result has the form <type name in
        // lowercase>_<timestamp>_<current pid>. For timestamp 12345 and pid 4321 it is
        // "<name>_12345_4321".
        return type.getName().toLowerCase(Locale.ROOT) + "_" + timestamp + "_" + android.os.Process.myPid();
    }
    
    /**
     * Build StoredAnrRecord from ExitInfo record.
     */
    private StoredAnrRecord buildExitInfoRecord(ExitInfoMonitor.ExitRecord exitRecord) {
        StoredAnrRecord record = new StoredAnrRecord();
        record.source = AnrType.EXIT_INFO.getName();
        // This id uses the pid recorded in the exit info, not the current one, and appends the
        // reason code. It therefore never equals the id produced by generateEventId for the same
        // event. With REASON_ANR (6), timestamp 12345 and pid 4321, it is
        // "exit_info_12345_4321_6".
        record.eventId = "exit_info_" + exitRecord.timestamp + "_" + exitRecord.pid + "_" + exitRecord.reason;
        record.timestamp = exitRecord.timestamp;
        record.duration = 0;  // ExitInfo doesn't have duration
        record.stackTrace = "Process: " + exitRecord.processName + ", PID: " + exitRecord.pid;
        record.reason = exitRecord.getReasonName() + " (importance=" + exitRecord.importance + ")";
        record.threadName = "";  // Not available from ExitInfo
        record.processName = exitRecord.processName;
        record.pid = exitRecord.pid;
        // The API level, version, brand and model describe the app and device at read time, not at
        // the moment of the recorded exit.
        record.apiLevel = Build.VERSION.SDK_INT;
        record.packageName = mContext.getPackageName();
        record.appVersion = getAppVersion();
        record.deviceBrand = Build.BRAND;
        record.deviceModel = Build.MODEL;
        record.isPerceivable = exitRecord.isPerceivable();
        return record;
    }
    
    /**
     * Build StoredAnrRecord from WatchDog record.
     */
    private StoredAnrRecord buildWatchDogRecord(WatchDogStorage.WatchDogRecord watchdogRecord) {
        StoredAnrRecord record = new StoredAnrRecord();
        record.source = AnrType.WATCHDOG.getName();
        record.eventId = watchdogRecord.eventId;
        record.timestamp = watchdogRecord.timestamp;
        record.duration = watchdogRecord.duration;
        record.stackTrace = watchdogRecord.stackTrace;
        // A duration of 5000 gives "Main thread blocked over 5000 ms".
        record.reason = "Main thread blocked over " + watchdogRecord.duration + " ms";
        record.threadName = "main";  // WatchDog monitors main thread specifically
        record.processName = "";  // Not from ExitInfo, unknown process name
        record.pid = watchdogRecord.pid;
        record.apiLevel = watchdogRecord.apiLevel;
        record.packageName = watchdogRecord.packageName;
        record.appVersion = watchdogRecord.appVersion;
        record.deviceBrand = watchdogRecord.deviceBrand;
        record.deviceModel = watchdogRecord.deviceModel;
        record.isPerceivable = watchdogRecord.isPerceivable();
        return record;
    }
    
    /**
     * Build StoredAnrRecord from SigQuit record.
     */
    private StoredAnrRecord buildSigQuitRecord(SigQuitRecord sigquitRecord) {
        StoredAnrRecord record = new StoredAnrRecord();
        record.source = AnrType.SIGQUIT.getName();
        record.eventId = sigquitRecord.eventId;
        record.timestamp = sigquitRecord.timestamp;
        record.duration = 0;  // SigQuit doesn't track duration
        record.stackTrace = sigquitRecord.stackTrace;
        record.reason = "SIGQUIT signal (signal=" + sigquitRecord.signalNumber + ")";
        record.threadName = "main";
        record.processName = "";  // Not from ExitInfo, unknown process name
        record.pid = sigquitRecord.pid;
        record.apiLevel = sigquitRecord.apiLevel;
        record.packageName = sigquitRecord.packageName;
        record.appVersion = sigquitRecord.appVersion;
        record.deviceBrand = sigquitRecord.deviceBrand;
        record.deviceModel = sigquitRecord.deviceModel;
        record.isPerceivable = sigquitRecord.isPerceivable();
        return record;
    }
    
    /**
     * Get application version
     */
    private String getAppVersion() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // A missing versionName maps to an empty string, as does a failed package lookup.
            return (pi.versionName != null) ? pi.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Get current application package name
     * @return always an empty string
     */
    public static String getPackageName() {
        return "";
    }
    
    /**
     * Get current device API level
     * @return Android API level (e.g., 21 for Android 5.0, 29 for Android 10)
     */
    public static int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
