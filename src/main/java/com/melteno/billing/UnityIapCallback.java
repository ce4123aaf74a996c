package com.melteno.billing;

/**
 * Purchase-flow callbacks. Only onIapPurchaseDidFinish (delivery) and onIapPurchaseDidRevoke
 * (refunds) are abstract, so every implementer must handle both; the rest default to no-ops.
 */
public interface UnityIapCallback {

    /**
     * 启动完成
     *
     * @param success
     */
    default void onIapSetupDidFinish(boolean success) {    }

    /**
     * 开始购买
     */
    default void onIapPurchaseDidStart(String productId, IUnitySkuDetails details) {    }

    /**
     * 购买完成后调用发货
     *
     * @param purchase
     * @param skuDetails
     */
    void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetails);

    /**
     * 查询商品详情
     *
     * @param details
     */
    default void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails [] details) {    }

    /**
     * 查询商品详情失败
     *
     * @param debug
     */
    default void onIapQuerySkuDetailDidFail(String debug) { }

    /**
     * 订阅
     *
     * @param purchases
     */
    default void onIapSubscriptionDidUpdate(IUnityPurchase [] purchases) {    }


    /**
     * 购买失败
     *
     * @param productId
     * @param details
     * @param debug
     * @param error
     */
    default void onIapPurchaseDidFail(String productId, IUnitySkuDetails details, String debug, UnityBillingError error) {    }

    /**
     * 退款
     *
     * @param purchase
     */
    void onIapPurchaseDidRevoke(IUnityPurchase purchase);
}
