package com.melteno.rate_control;

/**
 * 埋点开关：decides whether a module collects and which events it sends.
 */
public interface RateControl {
    boolean isOn();

    boolean isUserEnabled();

    void userEnable(boolean enabled);

    String getEventType(String eventName);

    boolean isEventOnWithType(String eventTypeKey);

    boolean isEventOnWithName(String eventName);
}
