package com.melteno.rate_control;

import org.json.JSONObject;

/**
 * Receives the match metadata (stage "event_meta_cfg") once a rule is chosen.
 */
public interface RateControlReporter {
    void onMatchMetadata(String stage, JSONObject metadata);
}
