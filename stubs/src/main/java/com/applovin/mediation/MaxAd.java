// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();
    String getAdUnitId();
    String getNetworkName();
    String getNetworkPlacement();
    double getRevenue();
    String getDspId();
    String getDspName();
    String getAdReviewCreativeId();
    String getCreativeId();
    MaxAdWaterfallInfo getWaterfall();
}
