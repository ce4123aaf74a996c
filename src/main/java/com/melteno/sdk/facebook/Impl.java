/*
 * Implements IFacebook by forwarding each call to the Core singleton, logging the call first when
 * AppContext logging is enabled. Queries such as login state, user id, token and the app-installed
 * checks call Core directly and return its answer. Actions such as login, logout, Graph requests
 * and event logging are wrapped in AppContext.run instead, and their outcomes reach the
 * FacebookListener given to init rather than a return value. init installs a DefaultLoginDelegate
 * on Core before initializing it, so login and logout go through that delegate.
 */
package com.melteno.sdk.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos2d.melteno.template.FacebookListener;
import com.cocos2d.melteno.template.IFacebook;
import com.melteno.common.AppContext;
import com.melteno.sdk.facebook.login.DefaultLoginDelegate;

import java.util.List;

public class Impl implements IFacebook {

    public static final String TAG = "Facebook";

    /**
     * Fixed wrapper version, reported in the init log next to the SDK version that Core reads at
     * runtime.
     */
    public static String getVersion() {
        return "19.0.0";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded directly, not through AppContext.run. Core needs init to have run first,
        // because it creates the CallbackManager this call uses.
        Core.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init(FacebookListener callback) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("init with core version %s ; facebook version %s", getVersion(), Core.getInstance().getSdkVersion()));
        }
        // The login module is included: its delegate must be set before Core.init, which hands it
        // the CallbackManager.
        Core.getInstance().setLoginDelegate(new DefaultLoginDelegate());
        Core.getInstance().init(callback);
    }

    @Override
    public boolean isFacebookAppInstalled() {
        return Core.getInstance().isFacebookAppInstalled();
    }

    @Override
    public boolean isMessengerAppInstalled() {
        return Core.getInstance().isMessengerAppInstalled();
    }

    @Override
    public boolean isLogin() {
        return Core.getInstance().isLoggedIn();
    }

    @Override
    public String getUserId() {
        return Core.getInstance().getUserId();
    }

    @Override
    public String getToken() {
        return Core.getInstance().getToken();
    }

    @Override
    public void login(List<String> permission) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("login with permissions %s", permission));
        }
        // Returns nothing. The login outcome is reported through the FacebookListener given to
        // init.
        AppContext.run(() -> Core.getInstance().login(permission));
    }

    @Override
    public void logout() {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "logout");
        }
        AppContext.run(() -> Core.getInstance().logout());
    }

    @Override
    public void graphRequest(String graphPath, Bundle parameters) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("graphRequest with path %s ; parameters %s", graphPath, parameters));
        }
        AppContext.run(() -> Core.getInstance().graphRequest(graphPath, parameters));
    }

    @Override
    public void fetchFriends(Bundle parameters, int limit) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("fetchFriends with parameters %s ; limits %d", parameters, limit));
        }
        // limit appears only in the log line; Core.fetchFriends receives just the Bundle.
        AppContext.run(() -> Core.getInstance().fetchFriends(parameters));
    }

    @Override
    public void logEvent(String eventName, Bundle values) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("logEvent with eventId %s ; parameters %s", eventName, values));
        }
        // values may be null, in which case Core logs the event without parameters.
        AppContext.run(() -> Core.getInstance().logEvent(eventName, values));
    }

    @Override
    public void logEventAchievedLevel(String level) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("logEventAchievedLevel with level %s", level));
        }
        AppContext.run(() -> Core.getInstance().logEventAchievedLevel(level));
    }

    @Override
    public void logEventCompletedTutorial(boolean success, String contentId) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("logEventCompletedTutorial with success %s ; contentId %s", success, contentId));
        }
        AppContext.run(() -> Core.getInstance().logEventCompletedTutorial(success, contentId));
    }

}
