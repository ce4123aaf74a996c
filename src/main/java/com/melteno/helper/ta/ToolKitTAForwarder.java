/*
 * Forwards each tracked event to ToolKit.INSTANCE.onEvent once ToolKitHelper reports it is
 * initialised, turning the properties into a map through TAEventParams; events sent before that
 * are dropped, and other callbacks keep the adapter's empty bodies.
 */
package com.melteno.helper.ta;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.domain.sdk.ToolKit;
import com.melteno.helper.ToolKitHelper;

import org.json.JSONObject;

public class ToolKitTAForwarder extends TAForwardingAdapter {
    private static final String TAG = "ToolKitTAForwarder";

    @Override
    public void onTrack(String eventName, JSONObject properties) {
        if (ToolKitHelper.isInitialized()) {
            try {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "forward TA event -> onEvent(" + eventName + ")");
                }
                ToolKit.INSTANCE.onEvent(eventName, TAEventParams.toMap(properties));
            } catch (Throwable t) {
                AppContext.recordException(t);
            }
        }
    }
}
