/*
 * Bridges the Unity billing interface to the DDIap singleton: setup reads the key, product lists
 * and ad options from app metadata, onCreate hooks lifecycle events and hands DDIap a callback
 * adapter, and the public calls are gated on that having happened. mInited is set only in
 * onCreate, so until setup succeeds most methods return a default or report NOT_INIT. purchaseLock
 * is shared between the purchase entry points and the adapter: it is taken when a purchase starts
 * and released only by the finish or fail callback, so a second request made before then is
 * dropped with no callback.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melteno.billing.IUnityIap;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Log;
import com.melteno.common.ui.LoadingIndicator;
import com.melteno.common.util.Util;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityIapImpl implements IUnityIap {

    static final String TAG = "UnityIapImpl";

    /**
     * When this metadata flag is true, setup turns DDIap querying off before anything else is
     * created.
     */
    static final String kIabMetaData_Disable_Query_Key = "com.melteno.iab.disable_query";

    static final String kIabMetaData_Key = "com.melteno.iab.key";
    static final String kIabMetaData_Skus_InApp = "com.melteno.iab.skus.inapp";
    static final String kIabMetaData_Skus_Subs = "com.melteno.iab.skus.subs";
    static final String kIabMetaData_Noad = "com.melteno.iab.noad";
    static final String kIabMetaData_Skus_Noad = "com.melteno.iab.skus.noad";
    static final String kIabMetaData_Skus_Non_Consumable = "com.melteno.iab.skus.non_consumable";

    /**
     * Set by onCreate, which setup reaches only with a non-empty key; never reset.
     */
    private boolean mInited = false;
    /**
     * Set when the first subscription update arrives, even one with no purchases.
     */
    private boolean mSubsInited = false;
    /**
     * Taken by isLockPay and cleared only in the adapter's finish and fail callbacks.
     */
    private boolean purchaseLock = false;

    private UnityIapCallback mCallback;

    @Override
    public boolean isIapSetup() {
        return mInited;
    }

    @Override
    public boolean isSubsSetup() {
        return mSubsInited;
    }

    @Override
    public boolean isIapSupported() {
        if (mInited) {
            return DDIap.getInstance().isBillingSupported();
        }

        return false;
    }

    @Override
    public boolean isSubsSupported() {
        // Support here means a subscription update has been received, not a separate capability
        // check.
        if(mInited) {
            return mSubsInited;
        }

        return false;
    }

    /**
     * Unlike the other queries, this is not gated on mInited and asks DDIap even before setup.
     */
    @Override
    public boolean isAdRemoved() {
        return DDIap.getInstance().isNoAD();
    }

    @Override
    public String getSubsUrl() {
        if (mInited) {
            return DDIap.getInstance().userManagerSubscription();
        }

        return "";
    }

    /**
     * Each subscription's original JSON is parsed and added to a JSON array; an entry that fails
     * to parse is logged and skipped. Before setup, or with no subscriptions, the result is the
     * text [].
     */
    @Override
    public String getSubscriptions() {
        if (mInited) {
            Purchase[] subscriptions = DDIap.getInstance().getSubscriptions();

            JSONArray sc_array = new JSONArray();

            if (subscriptions != null && subscriptions.length > 0) {
                for (int i = 0; i < subscriptions.length; i++) {
                    Purchase sc = subscriptions[i];

                    try {
                        JSONObject originalJsonObj = new JSONObject(sc.getOriginalJson());
                        sc_array.put(originalJsonObj);
                    }catch ( JSONException e){
                        DGLog.e(TAG, e.getMessage());
                    }
                }

                return sc_array.toString();
            }
        }

        return "[]";
    }

    @Override
    public void setup(Context context, UnityIapCallback callback) {

        // After a successful run mInited blocks any repeat. If the key is missing, setup returns
        // before onCreate and mInited stays false, so a later call runs again; the callback and
        // query flag are still stored in that case.
        if(!mInited)
        {
            mCallback = callback;

            boolean isDisableQueryEnabled = Util.getMetaDataBoolean(kIabMetaData_Disable_Query_Key, false);
            if(isDisableQueryEnabled) {
                DDIap.getInstance().setIsQueryEnabled(false);
            }
            Log.d("Iap version %s isDisableQuery %s", "8.0.0.0_billingUpdate.1", isDisableQueryEnabled);

            String key = Util.getMetaData(kIabMetaData_Key);
            // Without a key nothing is created, and no setup result is ever sent to Unity.
            if ( (key == null)||(key.isEmpty()) ) {
                return;
            }

            List<String> skuslist = null;
            // Lists are comma-separated, so "a,b" becomes [a, b]; pieces are not trimmed, so
            // spaces stay part of each id.
            String skus_str = Util.getMetaData(kIabMetaData_Skus_InApp);
            if (!TextUtils.isEmpty(skus_str)){
                skuslist = Arrays.asList(skus_str.split(","));
            }

            List<String> skuslist_subs = null;
            skus_str = Util.getMetaData(kIabMetaData_Skus_Subs);
            if (!TextUtils.isEmpty(skus_str)) {
                skuslist_subs = Arrays.asList(skus_str.split(","));
            }

            String skus_str_non_consumable = Util.getMetaData(kIabMetaData_Skus_Non_Consumable);
            List<String> skuslist_non_consumable;
            // A missing or empty non-consumable list is passed to onCreate as null.
            if((skus_str_non_consumable == null)||(skus_str_non_consumable.isEmpty())) {
                skuslist_non_consumable = null;
                onCreate(key, skuslist, skuslist_subs, null);
            }else {
                skuslist_non_consumable = Arrays.asList(skus_str_non_consumable.split(","));
                onCreate(key, skuslist, skuslist_subs,skuslist_non_consumable);
            }

            // The value is parsed as a long and mapped through DDIapType.parse. A non-numeric
            // value is printed and ignored, and a value that maps to null leaves the setting
            // unchanged.
            String noad = Util.getMetaData(kIabMetaData_Noad);
            if((noad != null)&&(!noad.isEmpty())) {
                try {
                    long type = Long.parseLong(noad);
                    DDIap.DDIapType iapType = DDIap.DDIapType.parse(type);
                    if (null != iapType) {
                        DDIap.getInstance().setAutoNoAdTypes(iapType);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            skus_str = Util.getMetaData(kIabMetaData_Skus_Noad);
            if((skus_str != null)&&(!skus_str.isEmpty())) {
                // Each id in the comma-separated list is passed to setNoAdInfo with true.
                String[] splitNoAdSkus = skus_str.split(",");
                for (String splitNoAdSku: splitNoAdSkus) {
                    DDIap.getInstance().setNoAdInfo(splitNoAdSku, true);
                }
            }
        }

    }

    /**
     * Test-and-set: when the lock is free, it takes the lock and returns false; when a purchase is
     * already in progress, it returns true.
     */
    private boolean isLockPay()
    {
        if (purchaseLock) {
            return true;
        }
        purchaseLock = true;
        return false;
    }

    /**
     * 内购
     */
    @Override
    public void purchase(String sku) {
        // Before setup, the failure is reported as NOT_INIT and no lock is taken.
        if(!mInited)
        {
            if(mCallback != null) {
                mCallback.onIapPurchaseDidFail(sku, null, "", UnityBillingError.NOT_INIT);
            }

            return;
        }

        // A request made while another is in progress returns without any callback.
        if(isLockPay()) {
            return;
        }

        if(mCallback != null) {
            IUnitySkuDetails skuDetail = DDIap.getInstance().getSkuDetails(sku);
            mCallback.onIapPurchaseDidStart(sku, skuDetail);
        }

        // The progress indicator shown here is dismissed by the finish or fail callback of the
        // adapter built in onCreate.
        Activity activity = AppContext.getInstance().getActivity();
        LoadingIndicator.showProgress(activity, false);
        DDIap.getInstance().purchase(activity, sku);
    }

    /**
     * 内购，带额外参数，暂无用处
     */
    @Override
    public void purchase(String sku, String extra) {
        // The extra value is logged and dropped; the call then behaves exactly like purchase(sku).
        DGLog.e(TAG, String.format("purchase %s extra %s is not supported!", sku, extra));
        purchase(sku);
    }

    /**
     * 设置消耗性物品是否消耗（当前不支持，仅输出日志）
     */
    @Override
    public void setIsAck(String sku, boolean isAck) {
        DGLog.e(TAG, String.format("setIsAck %s isAck %s is not supported!", sku, isAck));
    }

    /**
     * 订阅
     */
    @Override
    public void subs(String sku) {
        // Uses the same gating and lock as purchase; only the final DDIap call differs.
        if(!mInited)
        {
            if(mCallback != null) {
                mCallback.onIapPurchaseDidFail(sku, null, "", UnityBillingError.NOT_INIT);
            }

            return;
        }

        if(isLockPay()) {
            return;
        }

        if(mCallback != null) {
            IUnitySkuDetails skuDetail = DDIap.getInstance().getSkuDetails(sku);
            mCallback.onIapPurchaseDidStart(sku, skuDetail);
        }

        Activity activity = AppContext.getInstance().getActivity();
        LoadingIndicator.showProgress(activity, false);
        DDIap.getInstance().subscription(activity, sku);
    }

    /**
     * 订阅，带额外参数，暂无用处
     */
    @Override
    public void subs(String sku, String extra) {
        DGLog.e(TAG, String.format("subs %s extra %s is not supported!", sku, extra));
        subs(sku);
    }

    /**
     * 更新订阅
     */
    @Override
    public void updateSubs(String oldSku, String sku) {

        // The NOT_INIT and start events report the new sku, never oldSku.
        if(!mInited)
        {
            if(mCallback != null) {
                mCallback.onIapPurchaseDidFail(sku, null, "", UnityBillingError.NOT_INIT);
            }

            return;
        }

        if(isLockPay()) {
            return;
        }

        if(mCallback != null) {
            IUnitySkuDetails skuDetail = DDIap.getInstance().getSkuDetails(sku);
            mCallback.onIapPurchaseDidStart(sku, skuDetail);
        }

        Activity activity = AppContext.getInstance().getActivity();
        LoadingIndicator.showProgress(activity, false);
        DDIap.getInstance().updateSubscription(activity, oldSku, sku);
    }
/**
 * 更新订阅，带额外参数，暂无用处
 */
@Override
public void updateSubs(String oldSku, String sku, String extra) {
    DGLog.e(TAG, String.format("updateSubs fromSku %s toSku %s extra %s is not supported!", oldSku, sku, extra));
    // The extra value is logged and dropped before delegating.
    updateSubs(oldSku, sku);
}

/**
 * 查询商品信息
 */
@Override
public void querySkuDetails(String[] skuIdArray) {

    // Before setup this is a silent no-op and no callback fires.
    if(!mInited) {
        return;
    }

    // 忽略传入的 skuIdArray，查询的是 com.melteno.iab.skus.inapp 和 com.melteno.iab.skus.subs 中配置的商品
    DDIap.getInstance().querySkuDetails();
}

/**
 * 恢复购买
 */
@Override
public void restore() {
    // Also a silent no-op before setup.
    if(!mInited) {
        return;
    }

    DDIap.getInstance().restore();
}

/**
 * 重置内购（付费测试）
 */
@Override
public void testReset() {

    // Does nothing before setup; otherwise asks DDIap to clear its no-ad state.
    if(!mInited) {
        return;
    }

    DDIap.getInstance().testClearNoAd();
}

/**
 * Marks setup as done before DDIap is created, registers lifecycle hooks, then builds the adapter
 * and passes it on. It is public, so calling it directly skips the metadata parsing and the
 * one-time guard in setup.
 */
public void onCreate(String key, List<String> skuList, List<String> subList, List<String> nonConsumableList)
{
    mInited = true;
    AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.AppLifecycleCallbacks() {

        @Override
        public void onGameDidCreate(Activity activity) {

        }

        @Override
        public void onGameDidResume(Activity activity) {

        }

        @Override
        public void onGameDidPause(Activity activity) {

        }

        @Override
        public void onGameDidDestroy(Activity activity) {
            DDIap.getInstance().onDestroy();
        }

        @Override
        public void onAppDidResume(Context context) {
            // App resume maps to onStart then onResume, and app pause to onPause then onStop,
            // matching the Activity lifecycle order.
            DDIap.getInstance().onStart();
            DDIap.getInstance().onResume();
        }

        @Override
        public void onAppDidPause(Context context) {
            DDIap.getInstance().onPause();
            DDIap.getInstance().onStop();
        }
    });

    // Translates DDIap events into Unity types; each Unity call is skipped when setup was given no
    // callback.
    DDIapCallback iapCallback = new DDIapCallback() {
        @Override
        public void onIapSetupDidFinish(boolean success) {
            if(mCallback != null) {
                mCallback.onIapSetupDidFinish(success);
            }
        }

        @Override
        public void onIapPurchaseDidFinish(Purchase info) {
            // The lock is released before Unity is notified, so a purchase that Unity starts from
            // inside this callback is not dropped as a duplicate.
            purchaseLock = false;

            //Unity这边解锁界面
            LoadingIndicator.dismiss();

            if(mCallback != null) {
                // Details are looked up by the sku read from the converted purchase, not from the
                // raw Purchase.
                IUnityPurchase purchase = DDIap.getInstance().toUnityPurchase(info);
                IUnitySkuDetails skuDetail = DDIap.getInstance().getSkuDetails(purchase.getSku());
                mCallback.onIapPurchaseDidFinish(purchase, skuDetail);
            }
        }

        @Override
        public void onIapPurchaseDidFail(String sku, UnityBillingError error) {
            purchaseLock = false;

            //Unity这边解锁界面
            LoadingIndicator.dismiss();

            // The details lookup runs even when no Unity callback exists.
            IUnitySkuDetails skuDetail = DDIap.getInstance().getSkuDetails(sku);

            if(mCallback != null) {
                mCallback.onIapPurchaseDidFail(sku, skuDetail, "", error);
            }
        }

        @Override
        public void onIapQuerySkuDetailDidSucceed(BillingProduct[] skuInfo) {
            if(mCallback != null) {
                // Each product is converted one to one, keeping the order DDIap delivered them in.
                IUnitySkuDetails[] skuInfoArray = new IUnitySkuDetails[skuInfo.length];
                for(int i = 0 ; i < skuInfo.length ; ++i) {
                    skuInfoArray[i] = DDIap.getInstance().toUnitySkuDetails(skuInfo[i]);
                }

                mCallback.onIapQuerySkuDetailDidSucceed(skuInfoArray);
            }
        }

        @Override
        public void onIapSubscriptionDidUpdate(Purchase[] info) {
            // Any update, even an empty one, marks subscriptions as ready, which isSubsSetup and
            // isSubsSupported then report.
            mSubsInited = true;

            if( (info != null) && (info.length > 0) ) {
                if(mCallback != null) {
                    IUnityPurchase[] purchaseArray = new IUnityPurchase[info.length];
                    for(int i = 0 ; i < info.length ; ++i) {
                        purchaseArray[i] = DDIap.getInstance().toUnityPurchase(info[i]);
                    }
                    mCallback.onIapSubscriptionDidUpdate(purchaseArray);
                }
            }else {
                // A null or empty list reaches Unity as null, not as an empty array.
                if(mCallback != null) {
                    mCallback.onIapSubscriptionDidUpdate(null);
                }
            }
        }
    };

    // Handed over only after the lifecycle hooks and the adapter exist.
    DDIap.getInstance().onCreate(key, skuList, subList, iapCallback, nonConsumableList);
}
}
