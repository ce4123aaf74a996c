// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest (the Graph API server is not rebuilt). A request
// without an access token fails with error 104. With one, "me" answers the token's user id, the friends request an
// empty list (the stand-in knows no friends), and any other path its id and the request parameters.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, String path, Callback callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", r -> callback.onCompleted(r.getJSONObject(), r));
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        return new GraphRequest(token, path, callback);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "me/friends", r -> callback.onCompleted(r.getJSONArray(), r));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        if (token == null) {
            return new GraphResponse(null, null, new FacebookRequestError(104, "An access token is required to request this resource."));
        }
        if ("me/friends".equals(path)) {
            return new GraphResponse(null, new JSONArray(), null);
        }
        JSONObject object = new JSONObject();
        try {
            object.put("id", "me".equals(path) ? token.getUserId() : path);
            for (String key : parameters.keySet()) {
                object.put(key, String.valueOf(parameters.get(key)));
            }
        } catch (JSONException e) {
            return new GraphResponse(null, null, new FacebookRequestError(-1, e.getMessage()));
        }
        return new GraphResponse(object, null, null);
    }
}
