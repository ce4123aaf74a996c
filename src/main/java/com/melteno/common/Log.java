package com.melteno.common;

import com.melteno.common.util.StringUtil;

/**
 * Tag-less format logger; d is written only while AppContext's log flag is on.
 */
public class Log {
    private static final String TAG = "Melteno";

    private static String text(String format, Object... args) {
        return args == null || args.length == 0 ? format : StringUtil.format(format, args);
    }

    public static void d(String format, Object... args) {
        if (AppContext.getInstance().isEnableLog()) android.util.Log.d(TAG, text(format, args));
    }

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, text(format, args));
    }
}
