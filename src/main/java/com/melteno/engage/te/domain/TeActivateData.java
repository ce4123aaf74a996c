/*
 * Holds one set of activation conditions as Gson reads them. The server-filter fields have getters
 * only, so they come from JSON alone, while bundle id, country, attribution, app version and the
 * client values have setters that TeManager.check() fills before TeInfoCheck runs. Filters missing
 * from the JSON read as null for arrays and strings and 0 for numbers.
 */
package com.melteno.engage.te.domain;

import java.util.List;

/**
 * Activation conditions: the server's filters for a test, and the client's own values that
 * TeInfoCheck compares them with (Gson, field names as in the JSON).
 */
public class TeActivateData {
    private String id;
    // server filters
    private int checkLevel;
    /**
     * Gson matches these fields by their exact names, so the underscores must stay as the JSON
     * keys are; renaming a field makes its value read as null or 0.
     */
    private int checkLevel_gte;
    private int checkLevel_gt;
    private int[] levelRange;
    private String bundleId;
    private String countrycode;
    private String adNetwork;
    private String media_source;
    private String campaign;
    private String appVersion;
    private int[] cohortDay;
    private int[] activeDay;
    /**
     * The paid-amount filters are floats, like the totals ClientDataAnalytics returns, while the
     * watch-count filters are ints.
     */
    private float[] total_paid_amount;
    private float[] lastweek_paid_amount;
    private int[] total_rv_watch_num;
    private int[] lastweek_rv_watch_num;
    private int[] total_fs_watch_num;
    private int[] lastweek_fs_watch_num;
    private String system_activate;
    // client values
    private int currLevel;
    /**
     * TeManager.check() sets currCohortDays from UnitySta.getAppOpenDays() and currActiveDays from
     * UnitySta.getAppTotalDays(); currLevel is set only by the game's level-change callback.
     */
    private int currCohortDays;
    private int currActiveDays;
    /**
     * Filled from ClientDataAnalytics.getTotalPayAmount(), the sum over every stored day.
     */
    private float totalPaidAmount;
    /**
     * No setter, so only Gson fills it.
     */
    private List<String> client_system_activate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getCheckLevel() { return checkLevel; }
    public int getCheckLevel_gte() { return checkLevel_gte; }
    public int getCheckLevel_gt() { return checkLevel_gt; }
    /**
     * Getters return the arrays themselves, so a caller writing into one changes this object.
     */
    public int[] getLevelRange() { return levelRange; }
    public String getBundleId() { return bundleId; }
    public void setBundleId(String bundleId) { this.bundleId = bundleId; }
    public String getCountrycode() { return countrycode; }
    public void setCountrycode(String countrycode) { this.countrycode = countrycode; }
    public String getAdNetwork() { return adNetwork; }
    public void setAdNetwork(String adNetwork) { this.adNetwork = adNetwork; }
    public String getMedia_source() { return media_source; }
    public void setMedia_source(String media_source) { this.media_source = media_source; }
    public String getCampaign() { return campaign; }
    public void setCampaign(String campaign) { this.campaign = campaign; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public int[] getCohortDay() { return cohortDay; }
    public int[] getActiveDay() { return activeDay; }
    public float[] getTotal_paid_amount() { return total_paid_amount; }
    public float[] getLastweek_paid_amount() { return lastweek_paid_amount; }
    public int[] getTotal_rv_watch_num() { return total_rv_watch_num; }
    public int[] getLastweek_rv_watch_num() { return lastweek_rv_watch_num; }
    public int[] getTotal_fs_watch_num() { return total_fs_watch_num; }
    public int[] getLastweek_fs_watch_num() { return lastweek_fs_watch_num; }
    public String getSystem_activate() { return system_activate; }
    public int getCurrLevel() { return currLevel; }
    public void setCurrLevel(int currLevel) { this.currLevel = currLevel; }
    public int getCurrCohortDays() { return currCohortDays; }
    public void setCurrCohortDays(int currCohortDays) { this.currCohortDays = currCohortDays; }
    public int getCurrActiveDays() { return currActiveDays; }
    public void setCurrActiveDays(int currActiveDays) { this.currActiveDays = currActiveDays; }
    public float getTotalPaidAmount() { return totalPaidAmount; }
    public void setTotalPaidAmount(float totalPaidAmount) { this.totalPaidAmount = totalPaidAmount; }
    public List<String> getClient_system_activate() { return client_system_activate; }
}
