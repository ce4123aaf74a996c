/*
 * Static facade over a pluggable remote-configuration backend: setImpl installs the Impl and every
 * other method delegates to it. Until an Impl is set, the getters return fixed defaults (false, 0,
 * empty string, null app id) and fetch reports onComplete(false, false), so callers can run before
 * the backend exists.
 */
package com.zenbevio.melteno;

import android.app.Activity;

import com.melteno.common.AppContext;

public class RemoteConfig {
    /**
     * Shared by all the static methods and replaced as a whole by setImpl; null means no backend.
     */
    private static Impl _impl;

    public interface OnCompleteListener {
        void onComplete(boolean success, boolean valueUpdated);
    }

    public interface Impl {
        String getAppId();

        void fetch(Activity activity, OnCompleteListener listener);

        boolean getBoolean(String key);

        double getDouble(String key);

        long getLong(String key);

        String getString(String key);
    }

    public static void setImpl(Impl impl) {
        _impl = impl;
    }

    public static String getAppId() {
        if (_impl != null) {
            return _impl.getAppId();
        }
        return null;
    }

    public static void fetch(Activity activity, OnCompleteListener listener) {
        // Deferred through AppContext.run, so the Impl check happens when the runnable executes,
        // not at call time; a null listener is simply not called.
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                if (_impl != null) {
                    _impl.fetch(activity, listener);
                } else if (listener != null){
                    listener.onComplete(false, false);
                }
            }
        });
    }

    public static boolean getBoolean(String key) {
        if (_impl != null) {
            return _impl.getBoolean(key);
        }
        return false;
    }

    public static double getDouble(String key) {
        if (_impl != null) {
            return _impl.getDouble(key);
        }
        return 0;
    }

    public static long getLong(String key) {
        if (_impl != null) {
            return _impl.getLong(key);
        }
        return 0;
    }

    public static String getString(String key) {
        if (_impl != null) {
            return _impl.getString(key);
        }
        return "";
    }
}
