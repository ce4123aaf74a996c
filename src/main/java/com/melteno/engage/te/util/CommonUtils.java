/*
 * Debug-only diagnostics and small helpers for an A/B test module. Logging, toasts and alert
 * dialogs appear only when AppContext reports a debug build, with two one-way static switches that
 * force logging on or suppress dialogs. The other static methods compute UTC day and week
 * boundaries in epoch seconds and compare two such second counts against a span of days. All three
 * UI and log methods catch their own exceptions, so a diagnostic failure never reaches the caller.
 */
package com.melteno.engage.te.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.util.UiUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class CommonUtils {
    private static final String TAG = "TEABTest";

    /**
     * Nothing in this class clears these flags, so once set each stays set for the life of the
     * loaded class.
     */
    private static boolean forceOpenLog = false;
    private static boolean disableDialog = false;
    public static void debugLog(String message) {
        try {
            if (AppContext.getInstance().isDebug() || forceOpenLog) {
                Log.d(TAG, message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public static void showToast(String message) {
        try {
            if (AppContext.getInstance().isDebug()) {
                UiUtil.toast(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public static void showCommonDialog(String title, String content, String positiveButtonTitle) {
        try {
            if (AppContext.getInstance().isDebug()) {
                if (!disableDialog) {

                    Activity activity = AppContext.getInstance().getActivity();
                    // A dialog cannot be built without an Activity, so the content falls back to a
                    // toast and the method stops.
                    if(activity == null)
                    {
                        UiUtil.toast(content);
                        Log.e(TAG, "getActivity is null");
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getInstance().getActivity());
                    if (!isNullOrEmpty(title)) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(content);
                    // With an empty or null button title the dialog gets no positive button at
                    // all.
                    if (!isNullOrEmpty(positiveButtonTitle)) {
                        builder.setPositiveButton(positiveButtonTitle, (dialog, which) -> {
                            dialog.dismiss();
                        });
                    }
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public static void setForceOpenLog() {
        forceOpenLog = true;
    }

    public static void setDisableDialog() {
        disableDialog = true;
    }

    public static String getJsonString(JSONObject json, String key) {
        return json.optString(key, "");
    }

    public static boolean isNullOrEmpty(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Truncates the current instant to midnight UTC and returns epoch seconds; for example, now =
     * 86400·N + 49500 seconds gives 86400·N.
     */
    public static long getUtcTimestampAtDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    public static long getUtcTimestampAtWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Monday must be the first day of the week before DAY_OF_WEEK is set, so the set resolves
        // within a Monday-to-Sunday week; on a Sunday the result moves back six days to that
        // week's Monday instead of forward one.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Both arguments are epoch seconds, and their order does not matter because of the absolute
     * difference; with days = 2 the bound is 172800, so a gap of 172799 is within and 172800 is
     * not.
     */
    public static boolean isWithinDays(long utcTimestampA, long utcTimestampB, long days) {
        return Math.abs(utcTimestampA - utcTimestampB) < (86400 * days);
    }

    /**
     * Exact complement of isWithinDays for the same arguments: a gap of 172800 seconds with days =
     * 2 counts as older.
     */
    public static boolean isOlderThanDays(long utcTimestampA, long utcTimestampB, long days) {
        return Math.abs(utcTimestampA - utcTimestampB) >= (86400 * days);
    }

}
