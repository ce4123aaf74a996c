// Stand-in for the ThinkingData SDK's TDOverWritableEvent: a later event with the same id replaces it.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDOverWritableEvent {
    final String name;
    final JSONObject properties;
    final String eventId;

    public TDOverWritableEvent(String name, JSONObject properties, String eventId) {
        this.name = name;
        this.properties = properties;
        this.eventId = eventId;
    }
}
