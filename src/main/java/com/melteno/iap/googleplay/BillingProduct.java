/*
 * Holds one store product's identity, text and pricing as immutable values; the constructor and
 * getOfferToken are package-private, so code in other packages can read a product but cannot build
 * one or see its offer token. BillingProductMapper creates instances from either store JSON or
 * ProductDetails, and SkuDetailsImpl reads them to answer the Unity-facing product interface.
 */
package com.melteno.iap.googleplay;

public final class BillingProduct {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final String formattedPrice;
    /**
     * Price in micro-units of the currency, so 990000 means 0.99; the mapper stores 0 when it
     * finds no offer or pricing phase.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    /**
     * For products built from ProductDetails this is JSON the mapper assembles, not text returned
     * by the store.
     */
    private final String originalJson;
    /**
     * Always empty for products built from ProductDetails.
     */
    private final String iconUrl;
    /**
     * Always null for products built from JSON, and null for ProductDetails with no usable offer.
     */
    private final String offerToken;

    BillingProduct(String productId,
                   String productType,
                   String title,
                   String description,
                   String formattedPrice,
                   long priceAmountMicros,
                   String priceCurrencyCode,
                   String originalJson,
                   String iconUrl,
                   String offerToken) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.originalJson = originalJson;
        this.iconUrl = iconUrl;
        this.offerToken = offerToken;
    }

    /**
     * 商品 ID
     */
    public String getProductId() {
        return productId;
    }

    /**
     * inapp / subs
     */
    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    String getOfferToken() {
        return offerToken;
    }
}
