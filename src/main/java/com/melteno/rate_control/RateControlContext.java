package com.melteno.rate_control;

/**
 * What a rate control needs to know about the user and the app, supplied by the module using it.
 */
public interface RateControlContext {
    String getAccountId();

    String getDeviceId();

    String getUuid();

    String getUserTag();

    String getCountryCode();

    String getAppVersion();

    int getUserInstallDay();

    boolean isLogEnabled();

    boolean isDebug();
}
