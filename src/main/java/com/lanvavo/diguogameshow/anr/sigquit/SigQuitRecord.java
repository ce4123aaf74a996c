package com.lanvavo.diguogameshow.anr.sigquit;

import android.os.Build;

/**
 * A stored SIGQUIT ANR record. Like WatchDogStorage.WatchDogRecord, the constructor fills the
 * current process's pid, API level and device, and the record is perceivable.
 */
public class SigQuitRecord {
    public long timestamp;
    public int signalNumber;
    public String stackTrace;
    public String type;
    public String eventId;
    public int pid;
    public int apiLevel;
    public String packageName;
    public String appVersion;
    public String deviceBrand;
    public String deviceModel;
    public boolean isPerceivable;

    public SigQuitRecord(long timestamp, int signalNumber, String stackTrace, String type, String eventId) {
        this.timestamp = timestamp;
        this.signalNumber = signalNumber;
        this.stackTrace = stackTrace;
        this.type = type;
        this.eventId = eventId;
        this.pid = android.os.Process.myPid();
        this.apiLevel = Build.VERSION.SDK_INT;
        this.packageName = "";
        this.appVersion = "";
        this.deviceBrand = Build.BRAND;
        this.deviceModel = Build.MODEL;
        this.isPerceivable = true;
    }

    public boolean isPerceivable() {
        return isPerceivable;
    }
}
