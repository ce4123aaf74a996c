// Stand-in for the AppsFlyer SDK's com.appsflyer.MediationNetwork (see AppsFlyerLib).
package com.appsflyer;

public enum MediationNetwork {
    GOOGLE_ADMOB,
    TRADPLUS,
    APPLOVIN_MAX,
    CUSTOM_MEDIATION
}
