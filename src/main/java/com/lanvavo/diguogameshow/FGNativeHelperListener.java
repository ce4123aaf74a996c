package com.lanvavo.diguogameshow;

/**
 * Told when the native ad's close button destroyed it.
 */
public interface FGNativeHelperListener {
    void onCloseNative(FGNativeAd nativeAd);
}
