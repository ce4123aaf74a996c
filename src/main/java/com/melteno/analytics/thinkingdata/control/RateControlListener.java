/*
 * Callback with an on/off answer and a notice when matching succeeds.
 */
package com.melteno.analytics.thinkingdata.control;

public interface RateControlListener {
    boolean isOn();

    void onMatchingSuccess();
}
