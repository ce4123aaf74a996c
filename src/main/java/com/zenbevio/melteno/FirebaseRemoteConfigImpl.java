/*
 * Gives RemoteConfig its app id and values from Firebase Remote Config. fetch runs Firebase's
 * fetch-and-activate, then tells the game through UnityMessenger and the optional listener. The
 * getters read the active values from the shared FirebaseRemoteConfig instance.
 */
package com.zenbevio.melteno;

import android.app.Activity;

import com.fenrezo.UnityMessenger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melteno.common.AppContext;

/**
 * RemoteConfig over Firebase Remote Config. A fetch's result also reaches the game.
 */
public class FirebaseRemoteConfigImpl implements RemoteConfig.Impl {
    @Override
    public String getAppId() {
        // getIdentifier returns 0 when the app has no google_app_id string resource, so the result
        // is then null.
        int id = AppContext.getContext().getResources().getIdentifier("google_app_id", "string", AppContext.getContext().getPackageName());
        return id == 0 ? null : AppContext.getContext().getString(id);
    }

    @Override
    public void fetch(Activity activity, RemoteConfig.OnCompleteListener listener) {
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> {
            boolean success = task.isSuccessful();
            // Activated only when the fetch succeeded and Firebase reports that new values were
            // activated; a successful fetch that changed nothing gives false.
            boolean activated = success && Boolean.TRUE.equals(task.getResult());
            // The game hears the result first, on failure too; a null listener is skipped.
            UnityMessenger.onRemoteConfigSuccess(success);
            if (listener != null) {
                listener.onComplete(success, activated);
            }
        });
    }

    @Override
    public boolean getBoolean(String key) {
        // For a key with no value, Firebase gives its static default (false, 0 or "").
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    @Override
    public double getDouble(String key) {
        return FirebaseRemoteConfig.getInstance().getDouble(key);
    }

    @Override
    public long getLong(String key) {
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    @Override
    public String getString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }
}
