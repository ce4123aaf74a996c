package com.cocos2d.melteno.template;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook results: login, Graph requests and the friends list. A null error means success.
 */
public interface FacebookListener {
    void onLoginDidSuccess(String token);

    void onLoginDidCancel();

    void onLoginError(FacebookException error);

    void onGraphRequestResult(String path, JSONObject result, FacebookException error);

    void onFetchFriendsResult(JSONArray friends, FacebookException error);
}
