/*
 * Abstract base for one analytics platform instance. It keeps the log and debug switches as plain
 * per-instance booleans, both false until set. Event tracking, user and super properties, identity
 * and exception recording are left to each subclass.
 */
package com.melteno.analytics.base;

import org.json.JSONObject;

/**
 * Common shape of an analytics instance: the log and debug switches and the calls every platform answers.
 */
public abstract class AnalyticsBase {
    /**
     * Subclasses read this switch through isLog(). It is independent of mIsDebug, and neither
     * setter touches the other.
     */
    private boolean mIsLog = false;
    private boolean mIsDebug = false;

    public void setLog(boolean log) {
        mIsLog = log;
    }

    public boolean isLog() {
        return mIsLog;
    }

    public void setDebug(boolean debug) {
        mIsDebug = debug;
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    public abstract void track(String name, JSONObject properties);

    public abstract void setUserProperty(JSONObject propertyInfo);

    /**
     * Property names come as varargs, so a call may pass none, one or several.
     */
    public abstract void unsetUserProperty(String... propertyNames);

    public abstract void setOnceUserProperty(JSONObject propertyInfo);

    public abstract void clearUserProperty();

    public abstract JSONObject getUserProperty();

    public abstract JSONObject getSuperProperty();

    public abstract void setSuperProperty(JSONObject propertyInfo);

    public abstract void unsetSuperProperty(String... propertyNames);

    public abstract void clearSuperProperty();

    public abstract String getDeviceId();

    public abstract String getAccountId();

    public abstract String getGuestId();

    public abstract void login(String accountID);

    public abstract void logout();

    /**
     * Two overloads: one records by a name string, the other by a Throwable.
     */
    public abstract void recordException(String name);

    public abstract void recordException(Throwable throwable);

    public abstract void setCrashlyticsCustomKey(String key, String value);
}
