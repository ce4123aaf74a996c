/*
 * Bridges the Facebook SDK login flow to a FacebookListener. onInit registers a FacebookCallback
 * that turns success, cancel and error into listener calls, then delivers any failure held by
 * FacebookLoginPendingFailure. login launches the login activity on the current activity with the
 * requested permissions, and logout goes straight to LoginManager. The three small interfaces
 * split out activity lookup, launching and callback registration. The public constructor wires in
 * AppContext, FacebookLoginActivity.start and LoginManager, while the package-private ones let
 * other implementations be supplied.
 */
package com.melteno.sdk.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.cocos2d.melteno.template.FacebookListener;
import com.melteno.common.AppContext;
import com.melteno.sdk.facebook.Core;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class DefaultLoginDelegate implements Core.LoginDelegate {
    /**
     * Queried on every login call rather than held, so each login targets whichever activity the
     * provider returns at that moment.
     */
    private final ActivityProvider activityProvider;
    private final LoginActivityLauncher loginActivityLauncher;
    private final LoginCallbackRegistrar loginCallbackRegistrar;

    /**
     * Default production delegate: reads the current {@link Activity} from
     * {@link AppContext} and registers Facebook SDK login callbacks with the
     * shared {@link LoginManager}.
     */
    public DefaultLoginDelegate() {
        this(() -> AppContext.getInstance().getActivity(), FacebookLoginActivity::start,
                (callbackManager, callback) -> LoginManager.getInstance().registerCallback(callbackManager, callback));
    }

    /**
     * Replaces activity lookup and launching while keeping the real LoginManager callback
     * registration.
     */
    DefaultLoginDelegate(ActivityProvider activityProvider, LoginActivityLauncher loginActivityLauncher) {
        this(activityProvider, loginActivityLauncher,
                (callbackManager, callback) -> LoginManager.getInstance().registerCallback(callbackManager, callback));
    }

    DefaultLoginDelegate(ActivityProvider activityProvider, LoginActivityLauncher loginActivityLauncher,
            LoginCallbackRegistrar loginCallbackRegistrar) {
        this.activityProvider = activityProvider;
        this.loginActivityLauncher = loginActivityLauncher;
        this.loginCallbackRegistrar = loginCallbackRegistrar;
    }

    /**
     * Registers Facebook callbacks and exposes access-token results as
     * {@link FacebookListener#onLoginDidSuccess}. Cancellation and SDK errors
     * are routed to the matching listener callbacks.
     */
    @Override
    public void onInit(CallbackManager callbackManager, FacebookListener callback){
        if(AppContext.getInstance().isEnableLog()){
            Log.d("Facebook", String.format("init with login version %s ;", "19.0.0"));
        }
        // The callback is tied to the given CallbackManager, so it fires only when login results
        // reach that manager.
        loginCallbackRegistrar.register(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if(AppContext.getInstance().isEnableLog()){
                    Log.d("Facebook", "### login onSuccess:" + loginResult);
                }
                if(callback != null){
                    // Only the raw access-token string reaches the listener; the rest of
                    // LoginResult, such as the granted permissions, is dropped.
                    callback.onLoginDidSuccess(loginResult.getAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                if(AppContext.getInstance().isEnableLog()){
                    Log.d("Facebook", "### login onCancel:");
                }
                if(callback != null){
                    callback.onLoginDidCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if(AppContext.getInstance().isEnableLog()){
                    Log.d("Facebook", String.format("### login onError:%s", error));
                }
                if(callback != null){
                    if(error != null){
                        // SDK errors are wrapped with code -1, the same code
                        // FacebookLoginPendingFailure uses, and keep the original exception as
                        // cause; the else branch still hands the listener a non-null error.
                        callback.onLoginError(new com.cocos2d.melteno.template.FacebookException(-1, error.getMessage(), error));
                    } else {
                        callback.onLoginError(new com.cocos2d.melteno.template.FacebookException(-1, "Unknown Facebook login error (exception is null)"));
                    }
                }
            }
        });
        // Runs after registration so a failure recorded while no listener was set, such as the
        // login activity failing to start, is delivered now. With a null callback nothing is taken
        // and the stored failure stays.
        FacebookLoginPendingFailure.dispatchPending(callback);
    }

    /**
     * Starts Facebook login through the login activity launcher. Passing null
     * requests {@code public_profile}, {@code email}, and {@code user_friends}.
     */
    @Override
    public void login(List<String> permissions){
        // Only null selects the defaults; an empty list is passed through as is, and Arrays.asList
        // gives a fixed-size list.
        if(permissions == null){
            permissions = Arrays.asList(
                    "public_profile",
                    "email",
                    "user_friends");
        }
        if(AppContext.getInstance().isEnableLog()){
            Log.d("Facebook", "### login permissions:" + permissions);
        }
        Activity activity = activityProvider.getActivity();
        // With no current activity the attempt is only logged as an error; no listener callback
        // fires, so the caller gets no result for this login.
        if(activity != null){
            loginActivityLauncher.launch(activity, permissions);
        } else {
            Log.e("Facebook", "### login: Activity is null");
        }
    }

    @Override
    public void logout(){
        if(AppContext.getInstance().isEnableLog()){
            Log.d("Facebook", "### logout");
        }
        // Calls the LoginManager singleton directly rather than the injected collaborators, and
        // makes no listener callback.
        LoginManager.getInstance().logOut();
    }

    interface ActivityProvider {
        Activity getActivity();
    }

    interface LoginActivityLauncher {
        void launch(Activity activity, List<String> permissions);
    }

    interface LoginCallbackRegistrar {
        void register(CallbackManager callbackManager, FacebookCallback<LoginResult> callback);
    }
}
