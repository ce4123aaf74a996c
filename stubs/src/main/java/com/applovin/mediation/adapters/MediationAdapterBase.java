// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk sdk;

    public MediationAdapterBase(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public AppLovinSdk getWrappingSdk() {
        return sdk;
    }

    @Override
    public String getAdapterVersion() {
        return getSdkVersion();
    }

    @Override
    public void onDestroy() {
    }
}
