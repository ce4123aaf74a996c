package com.melteno.common.handler;

import java.util.Map;

/**
 * Receives AppContext's crash-report calls (the app forwards them to Crashlytics).
 */
public interface ExceptionHandler {
    void log(String msg);

    void onException(Throwable throwable);

    void setExceptionCustomKey(String key, String value);

    void setExceptionCustomKeys(Map<String, String> keys);
}
