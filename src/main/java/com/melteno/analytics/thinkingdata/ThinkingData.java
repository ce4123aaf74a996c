/*
 * Keeps a lazily filled registry of AnalyticsThinkingData objects keyed by TALabel, so every
 * lookup for a label returns the same object.
 */
package com.melteno.analytics.thinkingdata;

import java.util.EnumMap;
import java.util.Map;

/**
 * One ThinkingData instance per label, made on first use.
 */
public class ThinkingData {
    private static final Map<TALabel, AnalyticsThinkingData> instances = new EnumMap<>(TALabel.class);

    /**
     * Synchronized so two threads asking for a new label at once cannot each build their own
     * instance.
     */
    public static synchronized AnalyticsThinkingData sharedInstance(TALabel label) {
        AnalyticsThinkingData instance = instances.get(label);
        if (instance == null) {
            instance = new AnalyticsThinkingData(label);
            instances.put(label, instance);
        }
        return instance;
    }
}
