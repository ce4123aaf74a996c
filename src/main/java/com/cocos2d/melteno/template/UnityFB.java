package com.cocos2d.melteno.template;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenrezo.UnityMessenger;
import com.melteno.common.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The facade the game (and the helpers) call for Facebook. It hands each call on to the IFacebook
 * implementation the app sets, and sends the results to the game through UnityMessenger: login as
 * onFBLogin ({"token","userId"} or {"err"}, "Cancel" for a cancelled login), Graph results as
 * onFBGraphRequest and the friends list as onFBFriends.
 */
public class UnityFB {

    private static final String TAG = "UnityFB";
    private static final UnityFB sInstance = new UnityFB();

    private IFacebook mImpl;
    private boolean mInited;

    private final FacebookListener mListener = new FacebookListener() {
        @Override
        public void onLoginDidSuccess(String token) {
            JSONObject result = new JSONObject();
            try {
                result.put("token", token);
                result.put("userId", getUserId());
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            UnityMessenger.onFBLogin(result.toString());
        }

        @Override
        public void onLoginDidCancel() {
            sendLoginError("Cancel");
        }

        @Override
        public void onLoginError(FacebookException error) {
            sendLoginError(error.getMessage());
        }

        @Override
        public void onGraphRequestResult(String path, JSONObject result, FacebookException error) {
            UnityMessenger.onFBGraphRequest(path, result, error != null ? error.getMessage() : null);
        }

        @Override
        public void onFetchFriendsResult(JSONArray friends, FacebookException error) {
            UnityMessenger.onFBFetchFriends(friends, error != null ? error.getMessage() : null);
        }
    };

    public static UnityFB getInstance() {
        return sInstance;
    }

    public void setImpl(IFacebook impl) {
        mImpl = impl;
    }

    public IFacebook getImpl() {
        return mImpl;
    }

    private static void sendLoginError(String err) {
        JSONObject result = new JSONObject();
        try {
            result.put("err", err);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        UnityMessenger.onFBLogin(result.toString());
    }

    /**
     * A JSON object's values as a Bundle; null for an empty or unreadable string.
     */
    private static Bundle toBundle(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return Util.jsonToBundle(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "bad params " + json + ": " + e);
            return null;
        }
    }

    public static void init() {
        sInstance.mImpl.init(sInstance.mListener);
        sInstance.mInited = true;
    }

    /**
     * The game activity forwards every result here; the implementation sees them once init has
     * run (before that it has nothing to hand them to).
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sInstance.mInited) {
            sInstance.mImpl.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static boolean isFacebookAppInstalled() {
        return sInstance.mImpl.isFacebookAppInstalled();
    }

    public static boolean isMessengerAppInstalled() {
        return sInstance.mImpl.isMessengerAppInstalled();
    }

    public static boolean isLogin() {
        return sInstance.mImpl.isLogin();
    }

    public static String getUserId() {
        return sInstance.mImpl.getUserId();
    }

    public static String getToken() {
        return sInstance.mImpl.getToken();
    }

    /**
     * @param permissions comma-separated read permissions; empty for the default ones
     */
    public static void login(String permissions) {
        sInstance.mImpl.login(TextUtils.isEmpty(permissions) ? null : Arrays.asList(permissions.split(",")));
    }

    public static void logout() {
        sInstance.mImpl.logout();
    }

    public static void graphRequest(String graphPath, String paramsJson) {
        sInstance.mImpl.graphRequest(graphPath, toBundle(paramsJson));
    }

    public static void fetchFriends(String paramsJson, int limit) {
        sInstance.mImpl.fetchFriends(toBundle(paramsJson), limit);
    }

    /**
     * Dropped while no implementation is set (the helpers may log before the app sets one).
     */
    public static void logEvent(String eventName, String paramsJson) {
        if (sInstance.mImpl == null) {
            Log.w(TAG, "logEvent " + eventName + ": no Facebook implementation");
            return;
        }
        sInstance.mImpl.logEvent(eventName, toBundle(paramsJson));
    }

    public static void logEventAchievedLevel(String level) {
        sInstance.mImpl.logEventAchievedLevel(level);
    }

    public static void logEventCompletedTutorial(boolean success, String contentId) {
        sInstance.mImpl.logEventCompletedTutorial(success, contentId);
    }
}
