/*
 * Process-wide wrapper around the Facebook Android SDK: it initializes the SDK, forwards activity
 * results, and runs Graph API requests and app-event logging, reporting outcomes to the
 * FacebookListener given to init. Login and logout are delegated to an optional LoginDelegate;
 * without one, login reports an error and logout only logs a warning. init must run before
 * onActivityResult, because init creates the CallbackManager that onActivityResult uses. The
 * delegate must be set before init to receive that manager. Login state is read from the SDK's
 * current AccessToken rather than stored here.
 */
package com.melteno.sdk.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos2d.melteno.template.FacebookException;
import com.cocos2d.melteno.template.FacebookListener;
import com.melteno.common.AppContext;
import com.melteno.common.util.AppUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Core {

    public static final String TAG = "Facebook";
    /**
     * facebook login 参与者代理
     */
    private LoginDelegate loginDelegate = null;
    /**
     * Created in init and null before that.
     */
    private CallbackManager callbackManager = null;
    /**
     * Created lazily by getLogger once the SDK is initialized.
     */
    private AppEventsLogger logger = null;
    /**
     * Receives every asynchronous result. While it is null, Graph results and the missing-delegate
     * login error are dropped.
     */
    private FacebookListener callback = null;

    private Core() {
    }

    public void setLoginDelegate(LoginDelegate delegate) {
        loginDelegate = delegate;
    }

    /**
     * Holder class: INSTANCE is created when getInstance first touches Singleton, and class
     * initialization runs once, so every caller shares one Core.
     */
    private static class Singleton {
        private final static Core INSTANCE = new Core();
    }

    public static Core getInstance() {
        return Singleton.INSTANCE;
    }

    public FacebookListener getCallback() {
        return this.callback;
    }

    public String getSdkVersion() {
        return FacebookSdk.getSdkVersion();
    }

    /**
     * Replaces the callback and creates a new CallbackManager on every call; a delegate set
     * earlier receives the new manager.
     */
    public void init(FacebookListener callback) {
        this.callback = callback;
        callbackManager = CallbackManager.Factory.create();

        // Initializes the SDK only if it is not already initialized, using the application
        // context. Any Throwable is recorded through AppContext, and init continues.
        if (!FacebookSdk.isInitialized()) {
            try {
                FacebookSdk.sdkInitialize(AppContext.getContext().getApplicationContext());
            } catch (Throwable t) {
                AppContext.recordException(t);
            }
        }

        if (loginDelegate != null) {
            loginDelegate.onInit(callbackManager, callback);
        }
    }

    public boolean isFacebookAppInstalled() {
        Context context = AppContext.getContext();
        return AppUtil.isAppInstalled(context, "com.facebook.katana");
    }

    public boolean isMessengerAppInstalled() {
        Context context = AppContext.getContext();
        return AppUtil.isAppInstalled(context, "com.facebook.orca");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("### onActivityResult:requestCode=%d,resultCode=%d", requestCode, resultCode));
        }

        // Requires a prior init, because callbackManager is created there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(List<String> permissions) {
        if (loginDelegate != null) {
            loginDelegate.login(permissions);
        } else {
            Log.w(TAG, "### login: facebook-login module not included");
            if (callback != null) {
                callback.onLoginError(new FacebookException(-1, "facebook-login module not included"));
            }
        }
    }

    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token with no granted permissions counts as logged out.
        return accessToken != null && !accessToken.getPermissions().isEmpty();
    }

    public String getUserId() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Both this getter and getToken return null when there is no current token.
        return accessToken != null ? accessToken.getUserId() : null;
    }

    public String getToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getToken() : null;
    }

    public void logout() {
        if (loginDelegate != null) {
            loginDelegate.logout();
        } else {
            Log.w(TAG, "### logout: facebook-login module not included");
        }
    }

    public void getMe() {
        // Uses whatever token is current at call time. The result is delivered under the path name
        // "me", together with the response JSON and the converted error.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "### getMe onCompleted:" + response.toString());
                }
                if (callback != null) {
                    callback.onGraphRequestResult("me", response.getJSONObject(), convert(response.getError()));
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void graphRequest(String path, Bundle parameters) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (AppContext.getInstance().isEnableLog()) {
                            Log.d(TAG, String.format("### graphRequest %s onCompleted:%s", path, response));
                        }
                        if (callback != null) {
                            // Echoes the caller's path back so the listener can match results to
                            // requests. convert yields null when the response carries no error.
                            callback.onGraphRequestResult(path, response.getJSONObject(), convert(response.getError()));
                        }
                    }
                });
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void fetchFriends(Bundle parameters) {
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray friends, GraphResponse response) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "### fetchFriends onCompleted:" + response.toString());
                }
                if (callback != null) {
                    callback.onFetchFriendsResult(friends, convert(response.getError()));
                }
            }
        });

        // A null Bundle becomes a new one. An empty Bundle, including one the caller passed, gets
        // a default field list. A non-empty Bundle is sent unchanged, with no defaults merged in.
        if (parameters == null) {
            parameters = new Bundle();
        }
        if (parameters.isEmpty()) {
            parameters.putString("fields", "id,name,picture.type(large)");
        }
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logEvent(String eventName, Bundle values) {
        // Returns without sending the event while getLogger has no logger, for instance before the
        // SDK is initialized.
        if (getLogger() == null) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "getLogger() is null!");
            }
            return;
        }
        Log.d(TAG, String.format("### logEvent %s %s", eventName, values));
        // A null Bundle uses the name-only overload instead of passing null parameters.
        if (values != null) {
            getLogger().logEvent(eventName, values);
        } else {
            getLogger().logEvent(eventName);
        }
    }

    public void logEventAchievedLevel(String level) {
        if (getLogger() == null) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "getLogger() is null!");
            }
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("### logEventAchievedLevel %s", level));
        }
        Bundle parameters = new Bundle();
        parameters.putString("fb_level", level);
        getLogger().logEvent("fb_mobile_level_achieved", parameters);
    }

    public void logEventCompletedTutorial(boolean success, String contentId) {
        if (getLogger() == null) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "getLogger() is null!");
            }
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("### logEventCompletedTutorial %s %s", success, contentId));
        }
        Bundle parameters = new Bundle();
        // The success flag is sent as an integer, 1 for true and 0 for false.
        parameters.putInt("fb_success", success ? 1 : 0);
        parameters.putString("fb_content_id", contentId);
        getLogger().logEvent("fb_mobile_tutorial_completion", parameters);
    }

    private AppEventsLogger getLogger() {
        // Returns null until the SDK reports that it is initialized and a context exists. Until
        // then it retries on each call, and it keeps the first logger it builds.
        if (logger == null && FacebookSdk.isInitialized()) {
            Context context = AppContext.getContext();
            if (context == null) {
                return logger;
            }
            logger = AppEventsLogger.newLogger(context);
        }
        return logger;
    }

    private static FacebookException convert(FacebookRequestError error) {
        // Maps a Graph error to the listener's exception type with the same code, message and
        // cause. A missing error maps to null.
        return error != null ? new FacebookException(error.getErrorCode(), error.getErrorMessage(), error.getException()) : null;
    }

    /**
     * Implemented outside this class; Impl installs DefaultLoginDelegate before calling init.
     */
    public interface LoginDelegate {
        /**
         * facebook sdk 初始化
         *
         * @param callbackManager Facebook CallbackManager
         * @param callback        Templates 提供的 Facebook 接口
         */
        void onInit(CallbackManager callbackManager, FacebookListener callback);

        /**
         * Facebook 发起登录请求
         */
        void login(List<String> permissions);

        /**
         * Facebook 发起注销请求
         */
        void logout();
    }
}
