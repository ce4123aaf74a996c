// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): an ad service that is not rebuilt.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppLovinSdk {
    /** Ad unit ids the stand-in answers with "no fill"; only a test's own call fills it. */
    public static final Set<String> NO_FILL_AD_UNIT_IDS = new HashSet<>();
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    /** Checks the SDK key, then answers on the main looper with the configuration built from the request. */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        if (TextUtils.isEmpty(config.getSdkKey())) {
            throw new IllegalArgumentException("No SDK key specified");
        }
        Log.i("AppLovinSdk", "initialize key=" + config.getSdkKey() + " adUnits=" + config.getAdUnitIds());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (configuration == null) configuration = new AppLovinSdkConfiguration(config.getAdUnitIds());
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }
}
