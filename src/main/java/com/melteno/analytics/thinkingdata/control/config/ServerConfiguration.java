package com.melteno.analytics.thinkingdata.control.config;

import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The server rate config (asset, cache or CDN JSON): ids always on, the rules to choose from, and
 * an optional lifecycle rate by install day ({"0": 1.0, "7": 0.5} = full until day 6, half from day 7).
 */
public class ServerConfiguration {
    private List<String> whitelist;
    private List<Rule> rules;
    @SerializedName("rate-whole-lc")
    private Map<Integer, Float> rateWholeLc;

    public List<String> getWhitelist() {
        return whitelist == null ? Collections.emptyList() : whitelist;
    }

    public List<Rule> getRules() {
        return rules == null ? Collections.emptyList() : rules;
    }

    public boolean hasRateWholeLc() {
        return rateWholeLc != null && !rateWholeLc.isEmpty();
    }

    public float getRateWholeLc(int installDay) {
        return rateByDay(rateWholeLc, installDay);
    }

    /**
     * The rate of the largest day at or below installDay; 1 (no limit) before the first day.
     */
    public static float rateByDay(Map<Integer, Float> rates, int installDay) {
        if (rates == null) return 1.0f;
        Map.Entry<Integer, Float> entry = new TreeMap<>(rates).floorEntry(installDay);
        return entry == null || entry.getValue() == null ? 1.0f : entry.getValue();
    }
}
