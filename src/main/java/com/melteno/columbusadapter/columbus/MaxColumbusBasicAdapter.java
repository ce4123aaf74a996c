/*
 * Initializes the Columbus ad SDK once per process for every MAX adapter subclass and reports the
 * result back to MAX. initialize checks a shared static flag, then takes a shared lock and calls
 * initializeSdk. initializeSdk validates the parameters, splits app_id into a market ID and a key,
 * and calls AdGlobalSdk.initialize. It returns null on success or an error string. Only success
 * sets the flag, so a failed attempt runs again on the next initialize call.
 */
package com.melteno.columbusadapter.columbus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.sdk.AppLovinSdk;
import com.melteno.columbusadapter.ColumbusHelper;
import com.melteno.googlead.common.utils.DGAdLog;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public abstract class MaxColumbusBasicAdapter extends MaxBasicAdapter {
    /**
     * Static, so one successful initialization covers all subclass instances; volatile, so the
     * unlocked read in initialize sees the write made under the lock.
     */
    private static volatile boolean initialized = false;
    private static final Object INIT_LOCK = new Object();

    public MaxColumbusBasicAdapter(AppLovinSdk appLovinSdk){
        super(appLovinSdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters initializationParameters,
            Activity activity,
            OnCompletionListener onCompletionListener) {
        String unitId = getUnitId(initializationParameters);
        DGAdLog.INSTANCE.i("ColumbusAdapter", "initialize, unitId = " + unitId);
        
        // 双重检查锁定，确保只初始化一次
        if (initialized) {
            onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
            return;
        }
        
        String errorMessage = null;
        // Checks again inside the lock, so a thread that waited here reports success instead of
        // initializing a second time.
        synchronized (INIT_LOCK) {
            if (initialized) {
                errorMessage = null;
            } else {
                // A null or empty message counts as success.
                errorMessage = initializeSdk(initializationParameters, activity);
                if (TextUtils.isEmpty(errorMessage)) {
                    initialized = true;
                }
            }
        }
        
        if (TextUtils.isEmpty(errorMessage)) {
            onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        } else {
            DGAdLog.INSTANCE.e("ColumbusAdapter", "initialize failed: " + errorMessage);
            onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errorMessage);
        }
    }

    private String initializeSdk(MaxAdapterInitializationParameters initializationParameters,
            Activity activity) {
        ColumbusHelper.INSTANCE.init();
        
        // Consent is passed on before any parameter check, so it is applied even when
        // initialization then fails for a missing context or missing server parameters.
        if (initializationParameters != null && initializationParameters.hasUserConsent() != null) {
            AdGlobalSdk.setGDPRConsent(initializationParameters.hasUserConsent());
        }

        if (initializationParameters == null) {
            return "No initialization parameters provided";
        }

        Context context = activity != null ? activity.getApplicationContext() : null;
        if (context == null) {
            return "No context provided";
        }

        Bundle serverParameters = initializationParameters.getServerParameters();
        if (serverParameters == null) {
            return "No server parameters provided";
        }

        String appId = serverParameters.getString("app_id");
        if (TextUtils.isEmpty(appId)) {
            return "Missing app_id";
        }
        DGAdLog.INSTANCE.i("ColumbusAdapter", "initialize, has app_id = " + !TextUtils.isEmpty(appId));

        // Limit 2 splits only at the first '#': "m#k#x" gives market "m" and key "k#x", while "m"
        // alone gives one part and is rejected; "m#" and "#k" pass this check but fail the empty
        // check below.
        String[] appIdArr = appId.split("#", 2);
        if (appIdArr.length != 2) {
            return "Invalid app_id format";
        }

        String appidMarket = appIdArr[0];
        String appKey = appIdArr[1];
        if (TextUtils.isEmpty(appidMarket) || TextUtils.isEmpty(appKey)) {
            return "Invalid app_id format";
        }

        // Catches Throwable so errors from the SDK become a failure status instead of escaping
        // initialize.
        try {
            AdGlobalSdk.initialize(context, appidMarket, appKey);
            DGAdLog.INSTANCE.i("ColumbusAdapter", "initialize success, unitId = " + getUnitId(initializationParameters));
            return null;
        } catch (Throwable e) {
            DGAdLog.INSTANCE.e("ColumbusAdapter", "initialize exception " + e);
            return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }

    @Override
    public String getSdkVersion() {
        return AdGlobalSdk.getColumbusVersion();
    }
}
