package com.lanvavo.diguogameshow.anr;

/**
 * Called when an ANR is detected (also handed to the native SIGQUIT source).
 */
public interface AnrListener {
    void onAnrDetected(AnrData anrData);
}
