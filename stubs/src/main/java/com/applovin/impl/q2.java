// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
// Internal MaxAd implementation; the name and its field "m" are the ones the project reaches by reflection.
package com.applovin.impl;

import com.applovin.impl.mediation.h;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class q2 implements MaxAd {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private final h m;
    private final MaxAdFormat format;
    private final String adUnitId;
    private final String networkName;
    private final double revenue;
    private final String creativeId;

    /** Every value comes from the request: the unit id, its format and the serving network. */
    public q2(String adUnitId, MaxAdFormat format, String networkName) {
        this.m = new h(null);
        this.format = format;
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.revenue = (1 + Math.abs(adUnitId.hashCode() % 20)) / 10000.0;
        this.creativeId = adUnitId + "_" + COUNTER.incrementAndGet();
    }

    @Override public MaxAdFormat getFormat() { return format; }
    @Override public String getAdUnitId() { return adUnitId; }
    @Override public String getNetworkName() { return networkName; }
    @Override public String getNetworkPlacement() { return networkName.toLowerCase() + "_" + adUnitId; }
    @Override public double getRevenue() { return revenue; }
    @Override public String getDspId() { return null; }
    @Override public String getDspName() { return null; }
    @Override public String getAdReviewCreativeId() { return creativeId; }
    @Override public String getCreativeId() { return creativeId; }
    @Override public MaxAdWaterfallInfo getWaterfall() { return null; }

    @Override
    public String toString() {
        return "MaxAd{" + format.getLabel() + ", " + adUnitId + ", " + networkName + ", " + revenue + "}";
    }
}
