/*
 * Gives the epoch millis of local midnight today, and a fixed-pattern timestamp formatted in
 * Locale.US so its digits do not depend on the device locale.
 */
package com.melteno.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Today's 00:00 in local time, in ms.
     */
    public static long getStandardZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String formatDate(long ms) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
