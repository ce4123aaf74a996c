// Stand-in for the ThinkingData SDK's TDUpdatableEvent: a later event with the same id updates its properties.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDUpdatableEvent {
    final String name;
    final JSONObject properties;
    final String eventId;

    public TDUpdatableEvent(String name, JSONObject properties, String eventId) {
        this.name = name;
        this.properties = properties;
        this.eventId = eventId;
    }
}
