package com.melteno.billing;

/**
 * A product as the game sees it.
 */
public interface IUnitySkuDetails {
    String getOriginalJson();

    String getSku();

    UnitySkuType getSkuType();

    String getPrice();

    String getTitle();

    String getDescription();

    String getIconUrl();

    long getPriceAmountMicros();

    String getPriceCurrencyCode();
}
