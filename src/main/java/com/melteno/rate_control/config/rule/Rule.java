package com.melteno.rate_control.config.rule;

import com.melteno.rate_control.config.ServerConfiguration;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One sampling rule: valid from validFrom (ms), matched by user tag, country and app version;
 * the newer createdTime wins a tie. eventType gives each type's rate (0..1) and its events.
 */
public class Rule {
    private String ruleId;
    private long validFrom;
    private long createdTime;
    private List<String> userTag;
    private List<String> countries;
    private AppVersion appVersion;
    private List<EventTypeConfig> eventType;
    @SerializedName("rate-special-lc")
    private Map<Integer, Float> rateSpecialLc;

    public String getRuleId() {
        return ruleId;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public List<String> getUserTag() {
        return userTag;
    }

    public List<String> getCountries() {
        return countries;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public List<EventTypeConfig> getEventType() {
        return eventType == null ? Collections.emptyList() : eventType;
    }

    public boolean hasRateSpecialLc() {
        return rateSpecialLc != null && !rateSpecialLc.isEmpty();
    }

    public float getRateSpecialLc(int installDay) {
        return ServerConfiguration.rateByDay(rateSpecialLc, installDay);
    }
}
