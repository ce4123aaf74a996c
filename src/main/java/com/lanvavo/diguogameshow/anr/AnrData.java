package com.lanvavo.diguogameshow.anr;

/**
 * One detected ANR. The native SIGQUIT source builds it too, so the field names are its contract.
 */
public class AnrData {
    public AnrType type;
    public long timestamp;
    public String eventId;
    public String stackTrace;
    public String anrReason;
    public long duration;
    public String packageName;
    public String appVersion;
    public int pid;
    public int apiLevel;
    public String deviceBrand;
    public String deviceModel;
    public boolean isPerceivable;

    public AnrData() {
    }
}
