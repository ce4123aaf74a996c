// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (the sign-in service is not rebuilt). A login
// returns its result to the calling activity's onActivityResult, as the SDK's own login activity would: cancelled,
// unless a test's own call to setNextLoginForTest gave the token it signs in with.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final LoginManager sInstance = new LoginManager();
    private static AccessToken sNextLogin;

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** Test hook: the next login signs in with this token instead of being cancelled. */
    public static void setNextLoginForTest(AccessToken token) {
        sNextLogin = token;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = sNextLogin;
            if (resultCode == Activity.RESULT_OK && token != null) {
                sNextLogin = null;
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        int resultCode = sNextLogin != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new FacebookException("login result not delivered: " + e);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
