// Stand-in for the Facebook Android SDK's com.facebook.GraphResponse (see GraphRequest).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike the SDK's class, it keeps no request, connection or raw response, only the JSON and the
 * error.
 */
public final class GraphResponse {
    private final JSONObject object;
    private final JSONArray array;
    private final FacebookRequestError error;

    GraphResponse(JSONObject object, JSONArray array, FacebookRequestError error) {
        this.object = object;
        this.array = array;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    public JSONArray getJSONArray() {
        return array;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + (array != null ? array : object) + ", error: " + error + "}";
    }
}
