package com.lanvavo.diguogameshow.anr;

/**
 * Receives each detected ANR after the listener.
 */
public interface AnrReporter {
    void reportAnr(AnrData anrData);
}
