package com.melteno.analytics.thinkingdata.control.config;

/**
 * The local sampling rate in percent (0..100); 100 keeps every install.
 */
public class DefaultConfiguration {
    private final int rate;

    public DefaultConfiguration(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }
}
