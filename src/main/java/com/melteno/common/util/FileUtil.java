/*
 * Reads and writes UTF-8 text, both for files under the app's files folder and for bundled assets.
 * Assets can be read directly, or on an AppContext.async task whose result goes to the callback
 * through AppContext.run. File failures are passed to AppContext.recordException and surface as
 * null or false, while asset failures just give null. Both readers share read, which drains a
 * whole stream into memory.
 */
package com.melteno.common.util;

import android.content.Context;

import com.melteno.common.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    public interface Callback {
        void onResult(String data);
    }

    /**
     * A file in the app's files folder.
     */
    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    /**
     * The file's text, or null when it is absent or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        // A missing file returns null without recording any exception.
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (Exception e) {
            AppContext.recordException(e);
            return null;
        }
    }

    public static boolean writeFile(String path, String content) {
        // Opening truncates an existing file, and a null content leaves it empty.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            AppContext.recordException(e);
            return false;
        }
    }

    /**
     * The asset's text, or null.
     */
    public static String readAssetFileData(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return read(in);
        } catch (Exception e) {
            // Unlike readFile, this path records no exception.
            return null;
        }
    }

    /**
     * Reads the asset in the background and hands its text (or null) to the callback on the main thread.
     */
    public static void readAssetFileDataAsync(Context context, String assetName, Callback callback) {
        AppContext.async(() -> {
            String data = readAssetFileData(context, assetName);
            // The callback also receives null, so an unreadable asset still produces one result.
            AppContext.run(() -> callback.onResult(data));
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        // Decoding only after all bytes are gathered keeps a multi-byte character intact when it
        // is split across two chunks.
        return out.toString("UTF-8");
    }
}
