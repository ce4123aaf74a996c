/*
 * One callback for each TA operation a forwarding listener can mirror: events, setting, unsetting
 * and clearing super properties, the user property operations, and login and logout. None of them
 * takes a label argument.
 */
package com.melteno.sdk;

import org.json.JSONObject;

/**
 * Receives a copy of each TA call (see TA.addForwardingListener).
 */
public interface TAForwardingListener {
    void onTrack(String eventName, JSONObject properties);

    void onSetSuperProperties(JSONObject superProperties);

    void onUnsetSuperProperties(String[] superPropertyKeys);

    void onClearSuperProperties();

    void onUserSet(JSONObject properties);

    void onUserSetOnce(JSONObject properties);

    void onUserAdd(JSONObject properties);

    void onUserAppend(JSONObject properties);

    void onUserUnset(String[] properties);

    void onUserDelete();

    void onLogin(String accountId);

    void onLogout();
}
