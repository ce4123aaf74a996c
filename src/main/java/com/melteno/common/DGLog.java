package com.melteno.common;

/**
 * Tagged log over android.util.Log; d, i and w are written only while AppContext's log flag is on.
 */
public class DGLog {
    private static boolean enabled() {
        return AppContext.getInstance().isEnableLog();
    }

    public static void d(String tag, String msg) {
        if (enabled()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (enabled()) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled()) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
