package com.melteno.baselink.monitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;

/**
 * The recent page trail ("enter:Page|leave:Page|..."), kept for crash reports. The trail is
 * persisted on every change, so a native crash reported on the next start carries the trail of
 * the run that crashed.
 */
public class UITrailHelp {
    private static final int MAX_ENTRIES = 20;
    private static final String PREFS = "baselink_ui_trail";
    private static final String KEY_CURRENT = "current_trail";
    private static final String KEY_CRASH = "crash_trail";

    private static final ArrayDeque<String> sTrail = new ArrayDeque<>();
    private static SharedPreferences sPrefs;

    /**
     * keepPersistedCrashTrail: a native crash is pending, so the last run's trail is kept as its
     * crash trail; otherwise that trail is dropped.
     */
    public static synchronized void init(Application app, boolean keepPersistedCrashTrail) {
        sPrefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPrefs.edit();
        if (keepPersistedCrashTrail) {
            editor.putString(KEY_CRASH, sPrefs.getString(KEY_CURRENT, ""));
        } else {
            editor.remove(KEY_CRASH);
        }
        editor.putString(KEY_CURRENT, snapshot()).apply();
    }

    public static void onPageViewEnter(String pageName) {
        add("enter:" + pageName);
    }

    public static void onPageViewLeave(String pageName) {
        add("leave:" + pageName);
    }

    private static synchronized void add(String entry) {
        sTrail.addLast(entry);
        while (sTrail.size() > MAX_ENTRIES) {
            sTrail.removeFirst();
        }
        persist();
    }

    public static synchronized String getUITrailSnapshot() {
        return snapshot();
    }

    public static synchronized void clearTrails() {
        sTrail.clear();
        persist();
    }

    public static synchronized String getPersistedCrashTrailSnapshot() {
        return sPrefs == null ? "" : sPrefs.getString(KEY_CRASH, "");
    }

    public static synchronized void clearPersistedCrashTrail() {
        if (sPrefs != null) {
            sPrefs.edit().remove(KEY_CRASH).apply();
        }
    }

    private static String snapshot() {
        return String.join("|", sTrail);
    }

    private static void persist() {
        if (sPrefs != null) {
            sPrefs.edit().putString(KEY_CURRENT, snapshot()).commit();
        }
    }
}
