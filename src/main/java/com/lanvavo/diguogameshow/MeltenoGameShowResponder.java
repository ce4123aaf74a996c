/*
 * Bridge that passes game-show events straight on to UnityMessenger, one static method per event,
 * with their arguments unchanged. The house-ad and native callbacks come in through the public
 * methods. Cloud account results go through the listener field below, which forwards each result
 * string to the UnityMessenger method of the same name.
 */
package com.lanvavo.diguogameshow;

import com.fenrezo.UnityMessenger;

/**
 * Relays the game show's events (from the house ad views and the native library) to the game.
 */
public class MeltenoGameShowResponder {
    /**
     * The game receives the native ad's token as onNativeXDismissed, so it can tell which native
     * ad was closed.
     */
    public static void didHideNative(String token) {
        UnityMessenger.onNativeXDismissed(token);
    }

    public static void startInterstitialDidShow(String json) {
        UnityMessenger.startInterstitialDidShow(json);
    }

    public static void startInterstitialDidClick(String json) {
        UnityMessenger.startInterstitialDidClick(json);
    }

    /**
     * This is the only close event without a payload; the other show, click and close calls pass
     * the event's JSON on as given.
     */
    public static void startInterstitialDidClose() {
        UnityMessenger.startInterstitialDidClose();
    }

    public static void interstitialDidShow(String json) {
        UnityMessenger.interstitialDidShow(json);
    }

    public static void interstitialDidClick(String json) {
        UnityMessenger.interstitialDidClick(json);
    }

    public static void interstitialDidClose(String json) {
        UnityMessenger.interstitialDidClose(json);
    }

    public static void stickeeDidShow(String json) {
        UnityMessenger.stickeeDidShow(json);
    }

    public static void stickeeDidClick(String json) {
        UnityMessenger.stickeeDidClick(json);
    }

    public static void moreDidShow(String json) {
        UnityMessenger.moreDidShow(json);
    }

    public static void moreDidClick(String json) {
        UnityMessenger.moreDidClick(json);
    }

    /**
     * This is the only event that carries numbers instead of JSON; both longs are forwarded
     * untouched.
     */
    public static void moreDidRefresh(long size, long caches) {
        UnityMessenger.moreDidRefresh(size, caches);
    }

    /** Hands the cloud client's results to the game; MeltenoGameShow.setContext sets it. */
    static final CloudClient.CloudClientListener CLOUD_LISTENER = new CloudClient.CloudClientListener() {
        // Each callback forwards its raw result string, and no parsing or error handling happens
        // at this layer.
        public void onDeviceLogin(String result) { UnityMessenger.onDeviceLogin(result); }
        public void onFacebookLogin(String result) { UnityMessenger.onFacebookLogin(result); }
        public void onBindInfo(String result) { UnityMessenger.onBindInfo(result); }
        public void onDeleteAccount(String result) { UnityMessenger.onDeleteAccount(result); }
        public void onCancelDeleteAccount(String result) { UnityMessenger.onCancelDeleteAccount(result); }
        public void onUploadPlayer(String result) { UnityMessenger.onUploadPlayer(result); }
        public void onDownloadPlayer(String result) { UnityMessenger.onDownloadPlayer(result); }
        public void onDeletePlayer(String result) { UnityMessenger.onDeletePlayer(result); }
    };
}
