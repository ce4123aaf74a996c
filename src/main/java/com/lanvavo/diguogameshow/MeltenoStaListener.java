package com.lanvavo.diguogameshow;

/**
 * Receives the game show statistics side's lookups: the device's IP and country, and network info.
 */
public interface MeltenoStaListener {
    void onIP(String ip, String countryCode, boolean isDB);

    void onNetworkInfo(String info);
}
