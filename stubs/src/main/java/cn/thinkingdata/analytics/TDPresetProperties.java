// Stand-in for the ThinkingData SDK's TDPresetProperties: the device properties the SDK adds to events.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDPresetProperties {
    private final JSONObject properties;

    TDPresetProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject toEventPresetProperties() {
        return properties;
    }
}
