// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
// MAX's adapter for a Google network; the ad objects it holds are read by reflection (fields stay null here).
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.sdk.AppLovinSdk;

public class GoogleAdManagerMediationAdapter extends MediationAdapterBase {
    private Object adView;
    private Object nativeAd;
    private Object interstitialAd;
    private Object rewardedAd;

    public GoogleAdManagerMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener) {
        listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
    }

    @Override
    public String getSdkVersion() {
        return "24.5.0";
    }

    @Override
    public String getAdapterVersion() {
        return "24.5.0.0";
    }

    @Override
    public void onDestroy() {
    }
}
