/*
 * Finds native-written SigQuit reports in the "anr" folder under the app's files directory, parses
 * each sigquit_*.json file into a NativeAnrFileData and returns them newest first by their JSON
 * timestamp. Each file is read and parsed on its own: one that cannot be read or is not a JSON
 * object is logged and left out, so a bad file does not stop the scan. Deletion works on the same
 * folder through a separate method, and nothing here keeps state between calls.
 */
package com.lanvavo.diguogameshow.anr.sigquit;

import android.content.Context;

import com.lanvavo.diguogameshow.anr.AnrLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责读取并解析 native 写入的原始 SigQuit 文件。
 * 持久化由 SigQuitStorage 负责。
 */
public class NativeSigQuitFileReader {
    private static final String PREFIX = "[BaseLinkAnrSigQuitFileReader] ";
    private static final String NATIVE_ANR_DIR = "anr";

    public static List<NativeAnrFileData> getNativeAnrFiles(Context context) {
        List<NativeAnrFileData> result = new ArrayList<>();
        File anrDir = new File(context.getFilesDir(), NATIVE_ANR_DIR);
        
        AnrLogger.d(PREFIX, "Looking for ANR files in: " + anrDir.getAbsolutePath());
        AnrLogger.d(PREFIX, "Directory exists: " + anrDir.exists() + ", isDir: " + anrDir.isDirectory());
        
        // A missing folder, or a plain file with that name, yields an empty list, never null.
        if (!anrDir.exists() || !anrDir.isDirectory()) {
            AnrLogger.d(PREFIX, "ANR directory does not exist: " + anrDir.getAbsolutePath());
            return result;
        }
        
        File[] files = anrDir.listFiles();
        AnrLogger.d(PREFIX, "Found " + (files != null ? files.length : 0) + " files in directory");
        // listFiles returns null when the folder cannot be listed, which also ends in an empty
        // list.
        if (files == null) {
            return result;
        }
        
        // List all files for debugging
        for (File file : files) {
            AnrLogger.d(PREFIX, "Checking file: " + file.getName());
        }
        
        for (File file : files) {
            // 只支持 sigquit_ 开头的 .json 文件
            boolean isSigQuitFile = file.getName().startsWith("sigquit_");
            boolean hasJsonExtension = file.getName().endsWith(".json");
            
            // Both tests must pass: "sigquit_12.json" is read, while "sigquit_12.tmp" or
            // "anr_12.json" is ignored.
            if (isSigQuitFile && hasJsonExtension) {
                NativeAnrFileData data = readAnrFile(file);
                if (data != null) {
                    result.add(data);
                }
            }
        }
        
        // 按时间戳降序排序（最新的在前）
        Collections.sort(result, new Comparator<NativeAnrFileData>() {
            @Override
            public int compare(NativeAnrFileData o1, NativeAnrFileData o2) {
                return Long.compare(o2.timestamp, o1.timestamp);
            }
        });
        
        return result;
    }

    private static NativeAnrFileData readAnrFile(File file) {
        StringBuilder content = new StringBuilder();
        
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so the lines are joined with nothing between
                // them before parsing.
                content.append(line);
            }
        } catch (IOException e) {
            AnrLogger.e(PREFIX, "Failed to read file: " + file.getAbsolutePath(), e);
            return null;
        }
        
        try {
            // Only malformed text, or a top-level value that is not an object, throws here. Absent
            // keys do not throw, because the opt getters return "" for strings and 0 for numbers.
            JSONObject json = new JSONObject(content.toString());
            
            NativeAnrFileData data = new NativeAnrFileData();
            data.filename = file.getName();
            data.filepath = file.getAbsolutePath();
            // The size comes from the file on disk, not from the JSON.
            data.fileSize = file.length();
            data.eventId = json.optString("eventId");
            data.timestamp = json.optLong("timestamp");
            data.pid = json.optInt("pid");
            data.mainThreadId = json.optInt("mainThreadId");
            data.mainThreadName = json.optString("mainThreadName");
            data.stackTrace = json.optString("stackTrace");
            data.anrReason = json.optString("anrReason");
            data.duration = json.optLong("duration");
            data.packageName = json.optString("packageName");
            data.appVersion = json.optString("appVersion");
            data.apiLevel = json.optInt("apiLevel");
            data.deviceBrand = json.optString("deviceBrand");
            data.deviceModel = json.optString("deviceModel");
            data.threadCount = json.optInt("threadCount");
            
            return data;
        } catch (JSONException e) {
            AnrLogger.e(PREFIX, "Failed to parse JSON from: " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 删除本地 native 写入的 sigquit_ 文件，返回成功删除的数量。
     */
    public static int clearNativeAnrFiles(Context context) {
        int deletedCount = 0;
        File anrDir = new File(context.getFilesDir(), NATIVE_ANR_DIR);
        
        // Only existence is checked. If the path is a plain file, listFiles returns null and the
        // count stays 0.
        if (!anrDir.exists()) {
            return 0;
        }
        
        File[] files = anrDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // 只支持 sigquit_ 开头
                boolean isSigQuitFile = file.getName().startsWith("sigquit_");
                // Unlike the reader, this deletes any name with the sigquit_ prefix, whatever its
                // extension. A failed delete is neither counted nor retried.
                if (isSigQuitFile) {
                    if (file.delete()) {
                        deletedCount++;
                    }
                }
            }
        }
        
        return deletedCount;
    }

    /**
     * Plain mutable holder that readAnrFile fills field by field. Fields missing from the JSON
     * hold "" or 0.
     */
    public static class NativeAnrFileData {
        public String filename;
        public String filepath;
        public long fileSize;
        public String eventId;
        public long timestamp;
        public int pid;
        public int mainThreadId;
        public String mainThreadName;
        public String stackTrace;
        public String anrReason;
        public long duration;
        public String packageName;
        public String appVersion;
        public int apiLevel;
        public String deviceBrand;
        public String deviceModel;
        public int threadCount;
        
        public String getTimestampString() {
            // A new formatter is built on each call, so none is shared between threads; it uses
            // the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdf.format(new Date(timestamp));
        }
    }
}
