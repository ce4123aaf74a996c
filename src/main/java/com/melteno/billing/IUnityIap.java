package com.melteno.billing;

import android.content.Context;

/**
 * The in-app purchase calls the game makes through UnityIap. Results come back through the
 * UnityIapCallback given to setup.
 */
public interface IUnityIap {
    boolean isIapSetup();

    boolean isSubsSetup();

    boolean isIapSupported();

    boolean isSubsSupported();

    boolean isAdRemoved();

    String getSubsUrl();

    String getSubscriptions();

    void setup(Context context, UnityIapCallback callback);

    void purchase(String sku);

    void purchase(String sku, String extra);

    void setIsAck(String sku, boolean isAck);

    void subs(String sku);

    void subs(String sku, String extra);

    void updateSubs(String oldSku, String sku);

    void updateSubs(String oldSku, String sku, String extra);

    void querySkuDetails(String[] skuIdArray);

    void restore();

    void testReset();
}
