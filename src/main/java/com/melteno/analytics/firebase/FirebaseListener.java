package com.melteno.analytics.firebase;

import org.json.JSONObject;

public interface FirebaseListener {
    void onGetTokenDidComplete(String token);

    /**
     * Called before each tracked event; what it returns is what gets logged.
     */
    JSONObject onWillTrackEvent(String event, JSONObject parameters);
}
