package com.melteno.analytics.thinkingdata.control;

/**
 * 埋点开关：decides whether an instance collects and which event types it sends.
 */
public interface IRateControl {
    boolean isOn();

    boolean isUserEnabled();

    void userEnable(boolean enabled);

    String getEventType(String eventName);

    boolean isEventOnWithType(String type);

    boolean isEventOnWithName(String eventName);
}
