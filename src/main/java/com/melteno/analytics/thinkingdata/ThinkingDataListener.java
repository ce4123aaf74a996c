/*
 * Supplies the install day that picks the banner revenue step, plus a hook on events about to be
 * tracked.
 */
package com.melteno.analytics.thinkingdata;

import org.json.JSONObject;

public interface ThinkingDataListener {
    int getUserInstallDay();

    JSONObject onWillTrackEvent(String eventName, JSONObject properties);
}
