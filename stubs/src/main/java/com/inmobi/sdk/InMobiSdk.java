// Stand-in for the InMobi SDK (ad service, not rebuilt).
package com.inmobi.sdk;

public class InMobiSdk {
    private static boolean initialized;

    /** Set by the InMobi adapter's init inside MAX; only a test's own call sets it here. */
    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }
}
