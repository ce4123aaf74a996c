// Stand-in for the AppLovin MAX SDK's init result (ad service, not rebuilt).
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkConfiguration {
    private final List<String> adUnitIds;

    public AppLovinSdkConfiguration(List<String> adUnitIds) {
        this.adUnitIds = adUnitIds;
    }

    public List<String> getAdUnitIds() {
        return adUnitIds;
    }
}
