/*
 * Adapts a BillingProduct to the Unity-facing product-details interface by passing each product
 * getter through to the wrapped instance. The product type is given separately by whoever
 * constructs it, not derived from the product's own type string, so the two can disagree if the
 * caller passes a mismatched value.
 */
package com.melteno.iap.googleplay;

import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnitySkuType;

public class SkuDetailsImpl implements IUnitySkuDetails {

    /**
     * Must be non-null: every getter except getSkuType dereferences it.
     */
    private BillingProduct billingProduct;

    /**
     * Returned as given, with no check against billingProduct's productType.
     */
    private UnitySkuType skuType;

    public SkuDetailsImpl(BillingProduct skuDetails, UnitySkuType skuType) {
        this.billingProduct = skuDetails;
        this.skuType = skuType;
    }

    /**
     * json原始格式字符
     */
    @Override
    public String getOriginalJson() {
        return billingProduct.getOriginalJson();
    }

    /**
     * sku id
     */
    @Override
    public String getSku() {
        return billingProduct.getProductId();
    }

    /**
     * skuType 商品类型：inApp/consumable也算inAp，subs
     */
    @Override
    public UnitySkuType getSkuType() {
        return skuType;
    }

    /**
     * 本地化的商品价格
     */
    @Override
    public String getPrice() {
        return billingProduct.getFormattedPrice();
    }

    /**
     * 商品名字
     */
    @Override
    public String getTitle() {
        return billingProduct.getTitle();
    }

    /**
     * 商品描述
     */
    @Override
    public String getDescription() {
        return billingProduct.getDescription();
    }

    /**
     * 图标url
     */
    @Override
    public String getIconUrl() {
        return billingProduct.getIconUrl();
    }

    /**
     * 价格（微分比）
     */
    @Override
    public long getPriceAmountMicros() {
        return billingProduct.getPriceAmountMicros();
    }

    /**
     * 货币类型
     */
    @Override
    public String getPriceCurrencyCode() {
        return billingProduct.getPriceCurrencyCode();
    }

}
