/*
 * Both events send the same three properties (template id, is_enter and reason) to TA under the
 * default label.
 */
package com.melteno.engage.te.domain;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.sdk.TA;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TE's TA events: a client activation request, and entering (or being kept out of) a group.
 */
public class TeTATracker {
    public void TA_enterGroupActivate(String tplId) {
        // An activation request is always logged as entered, with the fixed reason "Client
        // Activate".
        track("te_enter_group_activate", tplId, true, "Client Activate");
    }

    public void TA_enterGroup(String tplId, boolean entered, String reason) {
        track("te_enter_group", tplId, entered, reason);
    }

    private void track(String event, String tplId, boolean entered, String reason) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("template_id", tplId);
            properties.put("is_enter", entered);
            properties.put("reason", reason);
            TA.track(TALabel.DEFAULT.toString(), event, properties);
        } catch (JSONException e) {
            android.util.Log.e("TEABTest", "track " + event, e);
        }
    }
}
