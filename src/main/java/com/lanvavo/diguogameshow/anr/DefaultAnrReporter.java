package com.lanvavo.diguogameshow.anr;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default ANR reporter that saves ANR data to local files.
 * 
 * This implementation provides ANR (Application Not Responding) 
 * logging by saving ANR information to local JSON files. The reports 
 * include stack traces, the ANR reason and duration, app and device information 
 * to facilitate analysis and debugging.
 * 
 * Features:
 * - File-based ANR logging to app's private directory
 * - Filenames containing the ANR type and a timestamp
 * - ANR data including stack traces and system information
 * - File operations with error handling
 * - Automatic directory creation
 */
public class DefaultAnrReporter implements AnrReporter {
    
    private static final String PREFIX = "[BaseLinkAnrReporter] ";
    
    /**
     * Directory name under app's files directory for storing ANR logs.
     * Keeps all ANR-related files organized in a dedicated location.
     */
    private static final String ANR_DIR = "anr_logs";
    
    /**
     * Prefix for ANR log filenames.
     * Helps identify ANR files.
     */
    private static final String ANR_FILE_PREFIX = "anr_";
    
    /**
     * File extension for ANR log files.
     * Uses JSON format for structured data storage.
     */
    private static final String ANR_FILE_EXT = ".json";
    
    /**
     * Application context for file system access.
     * Used to access the app's private files directory.
     */
    private final Context mContext;
    
    /**
     * Directory for storing ANR log files.
     */
    private final File mAnrDir;
    
    /**
     * Constructs a new DefaultAnrReporter with the given context.
     * 
     * @param context Application context for file system access (will use application context)
     */
    public DefaultAnrReporter(Context context) {
        // Keeping only the application context stops a short-lived context, such as an Activity,
        // from being retained.
        mContext = context.getApplicationContext();
        mAnrDir = new File(mContext.getFilesDir(), ANR_DIR);
        // The directory is checked only once, here. If it is missing later, the write fails and
        // saveAnrToFile logs the error.
        ensureDirectoryExists();
    }
    
    @Override
    public void reportAnr(AnrData anrData) {
        // anrData must be non-null: this dereference throws before anything is saved.
        AnrLogger.d(PREFIX, "reportAnr: " + anrData.eventId);
        
        // Save ANR data to file
        saveAnrToFile(anrData);
        
        // Log basic ANR info
        AnrLogger.i(PREFIX, "ANR detected: type=" + (anrData.type != null ? anrData.type.getName() : "unknown") + 
                           ", reason=" + anrData.anrReason + ", duration=" + anrData.duration);
    }
    
    /**
     * Ensures the ANR directory exists.
     */
    private void ensureDirectoryExists() {
        if (!mAnrDir.exists()) {
            boolean created = mAnrDir.mkdirs();
            if (created) {
                AnrLogger.i(PREFIX, "Created ANR log directory: " + mAnrDir.getAbsolutePath());
            } else {
                AnrLogger.e(PREFIX, "Failed to create ANR log directory");
            }
        }
    }
    
    /**
     * Saves ANR data to a local file.
     * 
     * @param anrData The ANR data to save
     */
    private void saveAnrToFile(AnrData anrData) {
        String filename = generateFilename(anrData);
        File anrFile = new File(mAnrDir, filename);
        
        // Any failure while serializing or writing is only logged. reportAnr still logs its
        // summary and never throws from here.
        try {
            String jsonContent = anrDataToJson(anrData);
            writeToFile(anrFile, jsonContent);
            AnrLogger.d(PREFIX, "Saved ANR to: " + anrFile.getAbsolutePath());
        } catch (Exception e) {
            AnrLogger.e(PREFIX, "Failed to save ANR data", e);
        }
    }
    
    /**
     * Generates a filename for the ANR data.
     * 
     * @param anrData The ANR data
     * @return Generated filename
     */
    private String generateFilename(AnrData anrData) {
        // Locale.US keeps the digits ASCII whatever the device locale is. The time uses the
        // default time zone. The result looks like anr_<type>_yyyyMMdd_HHmmss.json.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String dateTime = dateFormat.format(new Date(anrData.timestamp));
        String typeName = (anrData.type != null ? anrData.type.getName() : "unknown");
        return ANR_FILE_PREFIX + typeName + "_" + dateTime + ANR_FILE_EXT;
    }
    
    /**
     * Writes content to a file as UTF-8, always closing the stream.
     * 
     * @param file The file to write to
     * @param content The content to write
     */
    private void writeToFile(File file, String content) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // UTF-8 is explicit so the file bytes don't depend on the platform default charset.
            fos.write(content.getBytes("UTF-8"));
        } finally {
            if (fos != null) {
                try {
                    // A failed close is swallowed so that it cannot replace an exception already
                    // thrown by write.
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    
    /**
     * Converts ANR data to JSON format.
     * 
     * @param anrData The ANR data to convert
     * @return JSON string representation
     */
    private String anrDataToJson(AnrData anrData) {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"eventId\": \"").append(escapeJson(anrData.eventId)).append("\",\n");
        // Numeric fields are written unquoted, and string fields go through escapeJson.
        json.append("  \"timestamp\": ").append(anrData.timestamp).append(",\n");
        json.append("  \"type\": \"").append(anrData.type != null ? anrData.type.getName() : "unknown").append("\",\n");
        json.append("  \"stackTrace\": \"").append(escapeJson(anrData.stackTrace)).append("\",\n");
        json.append("  \"anrReason\": \"").append(escapeJson(anrData.anrReason)).append("\",\n");
        json.append("  \"duration\": ").append(anrData.duration).append(",\n");
        json.append("  \"packageName\": \"").append(escapeJson(anrData.packageName)).append("\",\n");
        json.append("  \"appVersion\": \"").append(escapeJson(anrData.appVersion)).append("\",\n");
        json.append("  \"apiLevel\": ").append(anrData.apiLevel).append(",\n");
        json.append("  \"deviceBrand\": \"").append(escapeJson(anrData.deviceBrand)).append("\",\n");
        json.append("  \"deviceModel\": \"").append(escapeJson(anrData.deviceModel)).append("\"\n");
        json.append("}");
        return json.toString();
    }
    
    /**
     * Escapes special characters in JSON strings.
     * 
     * @param str The string to escape
     * @return Escaped string, or an empty string for null
     */
    private String escapeJson(String str) {
        // A null field is written as an empty JSON string (""), never as JSON null, so readers
        // cannot tell null from empty.
        if (str == null) {
            return "";
        }
        // Backslashes must be escaped first. If they came later, the backslashes added for quotes
        // and control characters would be doubled again; for example a quote would end up as \\\"
        // instead of \".
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
