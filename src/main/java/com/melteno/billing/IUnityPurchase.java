package com.melteno.billing;

/**
 * A delivered purchase as the game sees it.
 */
public interface IUnityPurchase {
    String getOriginalJson();

    String getSku();

    String getOrderId();

    int getQuantity();

    boolean isTestOrder();
}
