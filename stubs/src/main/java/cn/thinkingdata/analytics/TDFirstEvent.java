// Stand-in for the ThinkingData SDK's TDFirstEvent: an event that is kept only the first time it is tracked.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDFirstEvent {
    final String name;
    final JSONObject properties;

    public TDFirstEvent(String name, JSONObject properties) {
        this.name = name;
        this.properties = properties;
    }
}
