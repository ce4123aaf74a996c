// Stand-in for the AppsFlyer SDK's com.appsflyer.AFAdRevenueData (see AppsFlyerLib).
package com.appsflyer;

public class AFAdRevenueData {
    private final String monetizationNetwork;
    private final MediationNetwork mediationNetwork;
    private final String currency;
    private final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork, String currency, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currency = currency;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "{monetizationNetwork=" + monetizationNetwork + ", mediationNetwork=" + mediationNetwork + ", af_currency=" + currency + ", af_revenue=" + revenue + "}";
    }
}
