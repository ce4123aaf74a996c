package com.melteno.strategy.inhouse.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Holds the in-house SDK's application context and reads the application's meta-data.
 */
public class DGAdUtils {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The value under name as a string (numbers too), or null when absent. */
    public static String getMetaData(Context context, String name) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /** A numeric value (stored as an int, a long or a string of digits), else defaultValue. */
    public static long getMetaDataLong(Context context, String name, long defaultValue) {
        String value = getMetaData(context, name);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getMetaDataBoolean(Context context, String name) {
        Bundle metaData = getMetaData(context);
        return metaData != null && metaData.getBoolean(name, false);
    }
}
