/*
 * Wraps one private SharedPreferences file with typed getters and setters, plus a parallel set of
 * Daily accessors whose values expire at a stored reset time. Most plain getters convert a value
 * that was stored under another type, and doubles are kept as strings. Daily values live in one
 * JSON object, cached in sDailyData and saved as a string under kDailyData. Every Daily accessor
 * first calls restDaily, which clears the data once the time stored under kDailyReset has passed
 * and loads the cache if needed. Each Daily setter then writes the whole object back through
 * synDaily.
 */
package com.melteno.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melteno.common.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost a wrapper of SharedPreferences
 */
public final class UserPrefs {

    private static final String PREFS_NAME = "com.zenbevio.melteno.UserPrefs";

    private static final String kDailyReset = PREFS_NAME + ".daily.reset";
    private static final String kDailyData = PREFS_NAME + ".daily.data";
    /**
     * In-memory copy of the daily data; null until restDaily first loads it, and replaced with an
     * empty object on each reset.
     */
    private static JSONObject sDailyData;

    private static void restDaily() {
        SharedPreferences prefs = getSharedPreferences();
        // A missing reset time reads as 0, so the first call on a fresh install always resets and
        // sets the first deadline.
        if (System.currentTimeMillis() > prefs.getLong(kDailyReset, 0)) {
            // The next deadline is DateUtil.getStandardZeroTime() plus 86,400,000 ms, one day. The
            // cache is cleared along with the stored string, so reads after the deadline see no
            // old values.
            long next = DateUtil.getStandardZeroTime() + (1000 * 60 * 60 * 24);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(kDailyReset, next);
            editor.putString(kDailyData, "");
            editor.apply();
            sDailyData = new JSONObject();
        }
        if (sDailyData == null) {
            String json = prefs.getString(kDailyData, "");
            // Strings of two characters or fewer, such as "{}", are treated as empty; text that
            // fails to parse is recorded and replaced by an empty object below.
            if (!TextUtils.isEmpty(json) && json.length() > 2) {
                try {
                    sDailyData = new JSONObject(json);
                } catch (JSONException e) {
                    AppContext.recordException(e);
                }
            }

            if (sDailyData == null) {
                sDailyData = new JSONObject();
            }
        }
    }

    /**
     * Writes the whole cached object, so it must only be called after restDaily has made
     * sDailyData non-null.
     */
    private static void synDaily() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(kDailyData, sDailyData.toString());
        editor.apply();
    }

    private UserPrefs() {
    }

    /**
     * Needs AppContext.getContext() to return a context; every accessor here goes through this.
     */
    public static SharedPreferences getSharedPreferences() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        final SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key)) {
            try {
                return prefs.getBoolean(key, defaultValue);
            } catch (Exception e) {
                // Reached when the stored value has another type: "true" gives true, integer 0
                // gives false, float 2.5 gives true, and any other type, such as a long, gives the
                // default.
                Object v = prefs.getAll().get(key);
                if (v instanceof String) {
                    return Boolean.parseBoolean(v.toString());
                } else if (v instanceof Integer) {
                    return ((Integer) v) != 0;
                } else if (v instanceof Float) {
                    return ((Float) v) != 0.0;
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Like all Daily getters, returns the default when the key is missing or the day's data was
     * just reset.
     */
    public static boolean getBoolForKeyDaily(String key, boolean defaultValue) {
        restDaily();
        return sDailyData.optBoolean(key, defaultValue);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        final SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key)) {
            try {
                return prefs.getInt(key, defaultValue);
            } catch (Exception e) {
                Object v = prefs.getAll().get(key);
                if (v instanceof String) {
                    // A non-numeric string throws NumberFormatException out to the caller; a float
                    // 3.7 is truncated to 3.
                    return Integer.parseInt(v.toString());
                } else if (v instanceof Float) {
                    return ((Float) v).intValue();
                } else if (v instanceof Boolean) {
                    return ((Boolean) v) ? 1 : 0;
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static int getIntegerForKeyDaily(String key, int defaultValue) {
        restDaily();
        return sDailyData.optInt(key, defaultValue);
    }

    public static long getLongForKey(String key, long defaultValue) {
        final SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key)) {
            try {
                return prefs.getLong(key, defaultValue);
            } catch (Exception e) {
                // Unlike the other getters, a value of another type is not converted; the default
                // is returned.
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static float getFloatForKey(String key, float defaultValue) {
        final SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key)) {
            try {
                return prefs.getFloat(key, defaultValue);
            } catch (Exception e) {
                Object v = prefs.getAll().get(key);
                if (v instanceof String) {
                    return Float.parseFloat(v.toString());
                } else if (v instanceof Integer) {
                    return ((Integer) v).floatValue();
                } else if (v instanceof Boolean) {
                    return ((Boolean) v) ? 1.f : 0.f;
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Shares storage with the double Daily accessors and narrows the result, so a value set
     * through either one reads back from the same key.
     */
    public static float getFloatForKeyDaily(String key, float defaultValue) {
        return (float) getDoubleForKeyDaily(key, defaultValue);
    }

    public static double getDoubleForKey(String key, double defaultValue) {
        final SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key)) {
            try {
                // setDoubleForKey stores doubles as text, for example 1.5 as "1.5"; an empty
                // string falls through to the default.
                String s = prefs.getString(key, "");
                if (!TextUtils.isEmpty(s)) {
                    return Double.parseDouble(s);
                }
            } catch (Exception e) {
                // A non-string value makes getString throw, so the value is read through
                // getFloatForKey, which converts float, int, boolean and string values.
                return getFloatForKey(key, (float) defaultValue);
            }
        }
        return defaultValue;
    }

    public static double getDoubleForKeyDaily(String key, double defaultValue) {
        restDaily();
        return sDailyData.optDouble(key, defaultValue);
    }

    public static String getStringForKey(String key, String defaultValue) {
        final SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key)) {
            try {
                return prefs.getString(key, defaultValue);
            } catch (Exception e) {
                // A stored value of another type is returned as its toString text, for example int
                // 5 becomes "5".
                Object v = prefs.getAll().get(key);
                if (v != null) {
                    return v.toString();
                } else {
                    return defaultValue;
                }
            }
        } else {
            return defaultValue;
        }
    }

    public static String getStringForKeyDaily(String key, String defaultValue) {
        restDaily();
        return sDailyData.optString(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Daily setters update the cache and then persist the whole object; JSON errors are recorded,
     * not thrown.
     */
    public static void setBoolForKeyDaily(String key, boolean value) {
        restDaily();
        try {
            sDailyData.put(key, value);
            synDaily();
        } catch (JSONException e) {
            AppContext.recordException(e);
        }
    }

    public static void setIntegerForKey(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setIntegerForKeyDaily(String key, int value) {
        restDaily();
        try {
            sDailyData.put(key, value);
            synDaily();
        } catch (JSONException e) {
            AppContext.recordException(e);
        }
    }

    public static void addIntegerForKeyDaily(String key, int value) {
        restDaily();
        try {
            // optInt yields 0 for a missing key: adding 3 to a missing key stores 3, then adding 2
            // stores 5.
            sDailyData.put(key, sDailyData.optInt(key) + value);
            synDaily();
        } catch (JSONException e) {
            AppContext.recordException(e);
        }
    }

    public static void setLongForKey(String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setFloatForKey(String key, float value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void setFloatForKeyDaily(String key, float value) {
        setDoubleForKeyDaily(key, value);
    }

    public static void addFloatForKeyDaily(String key, float value) {
        addDoubleForKeyDaily(key, value);
    }

    public static void setDoubleForKey(String key, double value) {
        // Stored as text so full double precision survives, and getDoubleForKey parses it back.
        setStringForKey(key, Double.toString(value));
    }

    public static void setDoubleForKeyDaily(String key, double value) {
        restDaily();
        try {
            // A NaN or infinite value makes JSONObject.put throw; the error is recorded and
            // nothing is written.
            sDailyData.put(key, value);
            synDaily();
        } catch (JSONException e) {
            AppContext.recordException(e);
        }
    }

    public static void addDoubleForKeyDaily(String key, double value) {
        restDaily();
        try {
            // a missing key starts from 0 (optDouble alone yields NaN, which JSONObject rejects)
            sDailyData.put(key, sDailyData.optDouble(key, 0) + value);
            synDaily();
        } catch (JSONException e) {
            AppContext.recordException(e);
        }
    }

    /**
     * A string here replaces any value of another type under the same key, and the plain getters
     * then convert it.
     */
    public static void setStringForKey(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setStringForKeyDaily(String key, String value) {
        restDaily();
        try {
            sDailyData.put(key, value);
            synDaily();
        } catch (JSONException e) {
            AppContext.recordException(e);
        }
    }
}
