/*
 * Keeps per-day purchase and ad-show counters for TeManager and sums them on request. Each add
 * method finds or creates today's entry through today(), updates it and writes the whole map back
 * to TeUserPrefs under one key, so the stored copy matches memory after every call. The getters
 * read only the in-memory map through sum(). All public methods are synchronized on the instance,
 * so a sum never sees a day halfway through an update.
 */
package com.melteno.engage.te.domain;

import com.google.gson.reflect.TypeToken;
import com.melteno.engage.te.model.TEPlayerData;
import com.melteno.engage.te.util.CommonUtils;

import java.util.Map;

/**
 * The player's pay and ad-show counts per UTC day (TEPlayerData keyed by the day's start in
 * seconds), kept in TeUserPrefs; totals and the last 7 days are summed from them.
 */
public class ClientDataAnalytics {
    private static final String KEY = "playerData";
    private final TeUserPrefs userPrefs;
    /**
     * Loaded once in the constructor; TeUserPrefs.getMap gives an empty mutable map when nothing
     * is stored or parsing fails, so today() can put new days into it.
     */
    private final Map<String, TEPlayerData> days;

    public ClientDataAnalytics(TeUserPrefs prefs) {
        userPrefs = prefs;
        days = prefs.getMap(KEY, new TypeToken<Map<String, TEPlayerData>>(){}.getType());
    }

    public synchronized void addPay(float amount) {
        TEPlayerData today = today();
        // Two calls with 0.99 leave today's pa at 1.98 and pn at 2.
        today.setPa(today.getPa() + amount);
        today.setPn(today.getPn() + 1);
        userPrefs.putMap(KEY, days);
    }

    public synchronized void addAdShow(boolean rewarded, double revenue) {
        TEPlayerData today = today();
        if (rewarded) {
            today.setRw(today.getRw() + 1);
            today.setRva(today.getRva() + revenue);
        } else {
            today.setFw(today.getFw() + 1);
            today.setFsa(today.getFsa() + revenue);
        }
        // ar takes the revenue of both kinds, so a rewarded show worth 0.02 and an interstitial
        // worth 0.01 on one day give ar 0.03.
        today.setAr(today.getAr() + revenue);
        userPrefs.putMap(KEY, days);
    }

    private TEPlayerData today() {
        // The key is the decimal string of the day's timestamp, which sum() turns back into a
        // number with Long.parseLong, so keys must stay numeric.
        String key = String.valueOf(CommonUtils.getUtcTimestampAtDay());
        TEPlayerData data = days.get(key);
        if (data == null) {
            data = new TEPlayerData();
            days.put(key, data);
        }
        return data;
    }

    /** Sums a day's value over all days, or over the last 7 UTC days (today included). */
    private double sum(boolean last7Days, java.util.function.ToDoubleFunction<TEPlayerData> value) {
        long today = CommonUtils.getUtcTimestampAtDay();
        double total = 0;
        for (Map.Entry<String, TEPlayerData> e : days.entrySet()) {
            if (!last7Days || CommonUtils.isWithinDays(today, Long.parseLong(e.getKey()), 7)) {
                total += value.applyAsDouble(e.getValue());
            }
        }
        return total;
    }

    public synchronized float getTotalPayAmount() { return (float) sum(false, TEPlayerData::getPa); }
    public synchronized float getRecent7DaysPayAmount() { return (float) sum(true, TEPlayerData::getPa); }
    /**
     * The int cast drops the fraction of the double sum; counts are whole, so nothing is lost
     * below int range.
     */
    public synchronized int getTotalRVCount() { return (int) sum(false, TEPlayerData::getRw); }
    public synchronized int getRecent7DaysRVNum() { return (int) sum(true, TEPlayerData::getRw); }
    public synchronized int getTotalFSCount() { return (int) sum(false, TEPlayerData::getFw); }
    public synchronized int getRecent7DaysFSNum() { return (int) sum(true, TEPlayerData::getFw); }
    public synchronized double getTotalAdsRevenue() { return sum(false, TEPlayerData::getAr); }
}
