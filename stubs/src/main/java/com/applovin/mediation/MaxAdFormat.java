// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation;

public enum MaxAdFormat {
    BANNER("BANNER"), INTERSTITIAL("INTER"), REWARDED("REWARDED");

    private final String label;

    MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
