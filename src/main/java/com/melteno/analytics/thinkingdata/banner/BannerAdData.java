/*
 * Keeps one ad unit's running banner revenue total and how many revenues were added to it.
 */
package com.melteno.analytics.thinkingdata.banner;

/**
 * Accumulated banner revenue of one ad unit, stored through Gson by BannerAdDataManager.
 */
public class BannerAdData {
    private double revenue;
    private int times;
    private final String mediation;
    private final String platform;
    private final String unit;
    private final String unitId;

    public BannerAdData(double revenue, String mediation, String platform, String unit, String unitId) {
        this.revenue = revenue;
        // A new entry already counts its first revenue, so times starts at 1.
        this.times = 1;
        this.mediation = mediation;
        this.platform = platform;
        this.unit = unit;
        this.unitId = unitId;
    }

    public void addRevenue(double revenue) {
        // Each call adds to the total and counts one more revenue. An entry created with 0.25 and
        // then given 0.5 holds revenue 0.75 and times 2.
        this.revenue += revenue;
        times++;
    }

    public int getTimes() {
        return times;
    }

    public String getMediation() {
        return mediation;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUnit() {
        return unit;
    }

    public String getUnitId() {
        return unitId;
    }
}
