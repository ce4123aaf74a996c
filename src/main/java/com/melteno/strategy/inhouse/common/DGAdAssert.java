package com.melteno.strategy.inhouse.common;

import android.os.Looper;

import com.melteno.googlead.common.utils.DGAdLog;

/**
 * Debug assertions of the in-house SDK: a failed check is logged as an error and never throws.
 */
public class DGAdAssert {
    private static final String TAG = "DGAdAssert";

    public static void checkNotNull(Object object) {
        if (object == null) {
            DGAdLog.INSTANCE.e(TAG, "checkNotNull failed");
        }
    }

    public static void checkUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            DGAdLog.INSTANCE.e(TAG, "checkUiThread failed: " + Thread.currentThread().getName());
        }
    }

    public static void checkState(boolean state, String message) {
        if (!state) {
            DGAdLog.INSTANCE.e(TAG, "checkState failed: " + message);
        }
    }
}
