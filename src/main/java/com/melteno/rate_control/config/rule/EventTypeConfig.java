/*
 * One event type in a rule: its name, its sampling rate and the event names it covers. getEvents
 * gives an empty list when none were set.
 */
package com.melteno.rate_control.config.rule;

import java.util.Collections;
import java.util.List;

public class EventTypeConfig {
    private String type;
    private float rate;
    private List<String> events;

    public String getType() {
        return type;
    }

    public float getRate() {
        return rate;
    }

    public List<String> getEvents() {
        return events == null ? Collections.emptyList() : events;
    }
}
