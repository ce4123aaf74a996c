package com.melteno.baselink.monitor;

import java.util.Map;

/**
 * Told of each exception event the monitors send.
 */
public interface IExceptionListener {
    void onExceptionCaptured(String eventName, Map<String, Object> properties);
}
