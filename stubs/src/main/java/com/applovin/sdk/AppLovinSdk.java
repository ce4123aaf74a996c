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

    private String manifestKey;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        try {
            // Like the SDK, a key left out of the init configuration is read from the manifest.
            instance.manifestKey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData.getString("applovin.sdk.key");
        } catch (Exception ignored) {
        }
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
        String key = TextUtils.isEmpty(config.getSdkKey()) ? manifestKey : config.getSdkKey();
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("No SDK key specified");
        }
        Log.i("AppLovinSdk", "initialize key=" + key + " adUnits=" + config.getAdUnitIds());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (configuration == null) configuration = new AppLovinSdkConfiguration(config.getAdUnitIds());
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }
}
