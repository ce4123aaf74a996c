/*
 * Proxy activity that hosts the Facebook login. start builds an intent carrying the permissions
 * and a fresh session id, onCreate calls LoginManager with this activity, and onActivityResult
 * hands the result to Core through FacebookLoginResultDispatcher, which completes the session and
 * finishes. loginStarted and pausedAfterLoginStart are saved across recreation together with the
 * session id, and they detect two failure paths. One is a restored instance whose session is no
 * longer active; the other is a resume after the login screen closed without a result. Both paths
 * end in finishInterruptedLogin, which reports an error through FacebookLoginPendingFailure.
 */
package com.melteno.sdk.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melteno.sdk.facebook.Core;
import com.facebook.login.LoginManager;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Small proxy activity that starts Facebook login and forwards its result.
 */
public class FacebookLoginActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "com.melteno.sdk.facebook.login.PERMISSIONS";
    private static final String EXTRA_SESSION_ID = "com.melteno.sdk.facebook.login.SESSION_ID";
    private static final String INTERRUPTED_LOGIN_MESSAGE = "Facebook login was interrupted before returning a result";
    private static final String STATE_LOGIN_STARTED = "com.melteno.sdk.facebook.login.LOGIN_STARTED";
    private static final String STATE_PAUSED_AFTER_LOGIN_START = "com.melteno.sdk.facebook.login.PAUSED_AFTER_LOGIN_START";
    private static final String STATE_SESSION_ID = "com.melteno.sdk.facebook.login.STATE_SESSION_ID";

    /**
     * Set once login has been requested, so a recreated instance does not start a second login.
     */
    private boolean loginStarted = false;
    /**
     * Becomes true on the first pause after login starts, when the Facebook screen covers this
     * activity; a later resume without a result then counts as an interruption.
     */
    private boolean pausedAfterLoginStart = false;
    /**
     * Set on every path that ends the login, so the resume check stays quiet after a result or
     * error.
     */
    private boolean resultHandled = false;
    private String sessionId = null;

    public static void start(Activity activity, List<String> permissions) {
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, createIntent(activity, permissions));
    }

    static Intent createIntent(Context context, List<String> permissions) {
        Intent intent = new Intent(context, FacebookLoginActivity.class);
        // Each start begins a new session and makes it the active one, so an older instance
        // restoring its saved id sees a mismatch and treats itself as stale.
        intent.putExtra(EXTRA_SESSION_ID, FacebookLoginSession.begin());
        if(permissions != null){
            intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch has no saved state, so both flags start false; after recreation they come
        // back from onSaveInstanceState.
        loginStarted = savedInstanceState != null && savedInstanceState.getBoolean(STATE_LOGIN_STARTED, false);
        pausedAfterLoginStart = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_PAUSED_AFTER_LOGIN_START, false);
        sessionId = resolveSessionId(savedInstanceState);
        // Example: the process is killed while the Facebook screen is shown. The static active id
        // is null in the new process, so the restored id does not match and the instance reports
        // an interruption instead of waiting.
        if (FacebookLoginSession.isStaleRestoredLogin(loginStarted, sessionId)) {
            finishInterruptedLogin();
            return;
        }
        if (!loginStarted) {
            loginStarted = true;
            startFacebookLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so a real result has already set
        // resultHandled here. isFinishing skips reporting when a finish is already under way.
        if (!isFinishing() && FacebookLoginSession.isResumedWithoutResult(
                loginStarted, pausedAfterLoginStart, resultHandled)) {
            finishInterruptedLogin();
        }
    }

    @Override
    protected void onPause() {
        if (loginStarted) {
            pausedAfterLoginStart = true;
        }
        super.onPause();
    }

    private void startFacebookLogin() {
        try {
            // getPermissions returns null when the intent carries none, and that null goes
            // straight to the SDK.
            LoginManager.getInstance().logInWithReadPermissions(this, getPermissions());
        } catch (Throwable e) {
            Log.e("Facebook", "### login: failed to start internal Facebook login activity", e);
            // Completes the session before notifying, so the failed start leaves no active login
            // behind.
            FacebookLoginSession.complete(sessionId);
            resultHandled = true;
            notifyLoginError(e.getMessage(), e);
            finish();
        }
    }

    private String resolveSessionId(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Saved state takes priority over the intent, so a restored instance keeps the id from
            // its first launch; it is null if that state held none.
            return savedInstanceState.getString(STATE_SESSION_ID);
        }
        Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra(EXTRA_SESSION_ID);
    }

    private void notifyLoginInterrupted() {
        Log.e("Facebook", "### login: internal Facebook login activity resumed without result");
        notifyLoginError(INTERRUPTED_LOGIN_MESSAGE, null);
    }

    private void finishInterruptedLogin() {
        resultHandled = true;
        FacebookLoginSession.complete(sessionId);
        notifyLoginInterrupted();
        finish();
    }

    private void notifyLoginError(String message, Throwable cause) {
        // Reads the listener from Core at failure time; if none is set, the error waits until
        // DefaultLoginDelegate.onInit dispatches it.
        FacebookLoginPendingFailure.deliverOrStore(Core.getInstance().getCallback(), message, cause);
    }

    private ArrayList<String> getPermissions() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        return intent.getStringArrayListExtra(EXTRA_PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before dispatch so the onResume that follows does not report an interruption.
        resultHandled = true;
        FacebookLoginResultDispatcher.dispatch(sessionId, requestCode, resultCode, data,
                (forwardedRequestCode, forwardedResultCode, forwardedData) ->
                        Core.getInstance().onActivityResult(forwardedRequestCode, forwardedResultCode, forwardedData),
                this::finish);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persisting these lets onCreate tell a restored in-progress login from a fresh launch.
        outState.putBoolean(STATE_LOGIN_STARTED, loginStarted);
        outState.putBoolean(STATE_PAUSED_AFTER_LOGIN_START, pausedAfterLoginStart);
        outState.putString(STATE_SESSION_ID, sessionId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations, so closing the proxy shows no transition.
        overridePendingTransition(0, 0);
    }

    // Logged startActivity wrapper; a null intent is ignored.
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
