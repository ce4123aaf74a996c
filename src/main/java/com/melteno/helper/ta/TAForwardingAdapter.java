/*
 * Gives each TAForwardingListener callback declared here an empty body, so a subclass overrides
 * only the events it needs and ignores the rest; the class is abstract and keeps no state.
 */
package com.melteno.helper.ta;

import com.melteno.sdk.TAForwardingListener;

import org.json.JSONObject;

/**
 * 事件回调接口的空实现。
 */
public abstract class TAForwardingAdapter implements TAForwardingListener {
    /**
     * Every override here does nothing with its arguments, so an event that is not overridden is
     * simply dropped.
     */
    @Override
    public void onLogin(String account_id) {

    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onTrack(String eventName, JSONObject properties) {
    }

    @Override
    public void onUserSet(JSONObject properties) {
    }

    @Override
    public void onUserSetOnce(JSONObject properties) {
    }

    @Override
    public void onUserAdd(JSONObject properties) {
    }

    @Override
    public void onUserAppend(JSONObject properties) {
    }

    @Override
    public void onUserUnset(String[] properties) {
    }

    @Override
    public void onUserDelete() {
    }

    @Override
    public void onSetSuperProperties(JSONObject superProperties) {
    }

    @Override
    public void onUnsetSuperProperties(String[] superPropertyKeys) {
    }

    @Override
    public void onClearSuperProperties() {
    }
}
