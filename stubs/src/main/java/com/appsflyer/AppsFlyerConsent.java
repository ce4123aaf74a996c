// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerConsent (see AppsFlyerLib).
package com.appsflyer;

public class AppsFlyerConsent {
    private final Boolean subjectToGdpr, dataUsage, adsPersonalization, adStorage;

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage, Boolean hasConsentForAdsPersonalization, Boolean hasConsentForAdStorage) {
        this.subjectToGdpr = isUserSubjectToGDPR;
        this.dataUsage = hasConsentForDataUsage;
        this.adsPersonalization = hasConsentForAdsPersonalization;
        this.adStorage = hasConsentForAdStorage;
    }

    @Override
    public String toString() {
        return "AppsFlyerConsent{gdpr=" + subjectToGdpr + ", dataUsage=" + dataUsage + ", adsPersonalization=" + adsPersonalization + ", adStorage=" + adStorage + "}";
    }
}
