/*
 * Declares the events the billing layer reports back: the setup result, a finished or failed
 * purchase, queried product details and the current subscription list. UnityIapImpl implements it
 * in onCreate and forwards each event to Unity.
 */
package com.melteno.iap.googleplay;

import com.android.billingclient.api.Purchase;
import com.melteno.billing.UnityBillingError;

public interface DDIapCallback {

    /**
     * 初始化完成
     * @param success 初始化是否成功
     */
    void onIapSetupDidFinish(boolean success);

    /**
     * 用户购买或订阅完成
     */
    void onIapPurchaseDidFinish(Purchase info);

    /**
     * 购买/订阅过程失败
     */
    void onIapPurchaseDidFail(String sku, UnityBillingError error);

    /**
     * 查询商品信息完成
     */
    void onIapQuerySkuDetailDidSucceed(BillingProduct[] skuInfo);

    /**
     * 订阅状态有更新
     */
    void onIapSubscriptionDidUpdate(Purchase[] info);
}
