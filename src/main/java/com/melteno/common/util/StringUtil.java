package com.melteno.common.util;

import java.util.Locale;

public class StringUtil {

    /**
     * String.format in Locale.US; a bad format gives the format itself instead of throwing.
     */
    public static String format(String format, Object... args) {
        if (format == null) return "";
        try {
            return String.format(Locale.US, format, args);
        } catch (Exception e) {
            return format;
        }
    }
}
