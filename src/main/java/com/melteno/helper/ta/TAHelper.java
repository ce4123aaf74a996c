/*
 * Sets up the DEFAULT ThinkingData instance once and turns ad mediation and in-app billing
 * callbacks into TA calls. init() blocks repeat calls, reads the banner-revenue switch, installs
 * ThinkingDataImpl into TA, configures and starts the DEFAULT instance, and registers the ad and
 * billing listeners. Starting happens at once for legacy users with a local rate, or only after a
 * server configuration arrives; Listener objects are told initialisation finished only at that
 * point. Purchase callbacks share the static SKU and transaction id stored when a purchase starts,
 * so a start must come before a finish or fail for those to be tracked.
 */
package com.melteno.helper.ta;

import android.text.TextUtils;

import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataImpl;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.analytics.thinkingdata.ThinkingDataLoginHandler;
import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.analytics.thinkingdata.control.DefaultControl;
import com.melteno.analytics.thinkingdata.control.RateControlListener;
import com.melteno.analytics.thinkingdata.control.ServerControl;
import com.melteno.analytics.thinkingdata.control.config.DefaultConfiguration;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.util.ConfigHelper;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.StringUtil;
import com.melteno.common.util.Util;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.listener.DGAdRevenueListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TAHelper {
    private static final String TAG = "TAHelper";

    /**
     * Read once in init() from manifest metadata; it gates both the BannerAdConfig setup in
     * initDefaultTA and banner revenue recording in the revenue listener.
     */
    private static boolean enableBannerRevenue;
    /**
     * Set only by initCompleted() and read by addListener under the same class lock, to decide
     * whether a late listener is called straight away.
     */
    private static boolean isInitCompleted;
    /**
     * Manifest metadata keys read through Util; the app id and server url must both be present for
     * the DEFAULT instance to be configured and initialised.
     */
    public static final String THINKING_DATA_APP_ID = "com.melteno.thinkingdata.appid";
    public static final String THINKING_DATA_SERVER_URL = "com.melteno.thinkingdata.url";
    public static final String THINKING_BUNDLE_ID = "com.melteno.thinkingdata.bundleid";
    public static final String THINKING_BANNER_REVENUE = "com.melteno.thinkingdata.banner.revenue";

    /**
     * Both are set when a purchase starts; the SKU is matched and then cleared by the finish or
     * fail callback, while the transaction id stays until the next start and is attached to
     * whichever finish or fail follows.
     */
    private static String sPurchasingTransactionId;
    private static String sPurchasingSku;

    /**
     * Called when initialisation ends; the shown code always passes null as errorMessage.
     */
    public interface Listener {
        void onInitialized(String errorMessage);
    }

    private static final Event<Listener> listeners = new Event<>();

    /**
     * Both this method and initCompleted are synchronized, so a listener is either already
     * registered when listeners are notified or finds isInitCompleted true and is called here at
     * once.
     */
    public synchronized static void addListener(Listener l) {
        listeners.addListener(l);
        if (isInitCompleted) {
            l.onInitialized(null);
        }
    }

    public static void removeListener(Listener l) {
        listeners.removeListener(l);
    }

    /**
     * Lets the body of init() run only once per process, even when several threads call it.
     */
    private final static AtomicBoolean sInitialized = new AtomicBoolean(false);

    /**
     * Runs from the legacy branch of initDefaultTA straight away, or from the server-configuration
     * callback once a configuration arrives; the flag is set before notifying so listeners added
     * afterwards are handled by addListener.
     */
    private synchronized static void initCompleted() {
        isInitCompleted = true;
        listeners.notifyListeners(l -> l.onInitialized(null));
    }

    public static void init() {
        // compareAndSet lets only the first caller through; later calls log a warning and return
        // without registering the listeners a second time.
        if (!sInitialized.compareAndSet(false, true)) {
            DGLog.w(TAG, "init() already called, ignore.");
            return;
        }

        DGLog.i(TAG, "version : 1.1.4-server-control");
        // Must be read before initDefaultTA runs, because that method checks it to decide whether
        // to build a BannerAdConfig.
        enableBannerRevenue = Util.getMetaDataBoolean(THINKING_BANNER_REVENUE, false);

        // The implementation is installed before enableTrackRevenue and before any listener below
        // can make a TA call.
        TA.setImpl(new ThinkingDataImpl());
        TA.enableTrackRevenue(true);
        initDefaultTA();
        MeltenoSta.addListener(new MeltenoStaListener() {
            @Override
            public void onIP(String ip, String countryCode, boolean isDB) {

                // Keeps Info's country code in step with the one reported with the IP; the initial
                // value comes from UnitySta in initDefaultTA.
                Info.setCountryCode(countryCode);
            }

            @Override
            public void onNetworkInfo(String info) {

            }
        });

        // Ad and billing listeners are registered even on the server-control path, where start and
        // initCompleted are still waiting for a configuration.
        addAdListener();
        addBillingListener();
    }

    private static void initDefaultTA() {
        // Both values come from manifest metadata; if either is missing, the log, debug, init and
        // Info settings below are skipped, but the listener, login handler and start paths still
        // run.
        String appId = Util.getMetaData(THINKING_DATA_APP_ID);
        String serverUrl = Util.getMetaData(THINKING_DATA_SERVER_URL);

        if (appId != null && serverUrl != null) {
            /** 内置TA Label */
            ThinkingData.sharedInstance(TALabel.DEFAULT)
                    .setLog(AppContext.getInstance().isEnableLog());
            ThinkingData.sharedInstance(TALabel.DEFAULT)
                    .setDebug(AppContext.getInstance().isDebug());
            ThinkingData.sharedInstance(TALabel.DEFAULT).init(appId, serverUrl);



            Info.setBundleId(Util.getMetaData(THINKING_BUNDLE_ID));
            Info.setCountryCode(UnitySta.getCountryCode());
            Info.setAppOpenTime(UnitySta.getAppOpenTimesDaily());
            // Uses the stored device id when there is one, otherwise a fresh random UUID.
            Info.setUUId(TextUtils.isEmpty(Info.getDeviceId()) ? UUID.randomUUID().toString() : Info.getDeviceId());

            // The device id is taken from the Google advertising id when the callback returns a
            // non-empty value, otherwise from the DEFAULT instance's own device id;
            // TextUtils.isEmpty treats null as empty too.
            FGHelper.getGoogleAdId(AppContext.getContext(), value -> {
                if (!TextUtils.isEmpty(value)) {
                    Info.setDeviceId(value);
                } else {
                    Info.setDeviceId(ThinkingData.sharedInstance(TALabel.DEFAULT).getDeviceId());
                }
            });

            // Banner settings come from game function settings, defaulting to back tracking on and
            // to the time-window string shown when no setting exists.
            if (enableBannerRevenue) {
                BannerAdConfig mConfig = new BannerAdConfig();
                mConfig.setNeedTrackWithBack(AppConfig.getGameFunctionSetting(AppContext.getContext(), "sta_ta_banner_back_track", true));
                mConfig.setTimeWindows(AppConfig.getGameFunctionSetting(AppContext.getContext(), "sta_ta_banner_time_windows", "1:1,7:2"));
                Info.setBannerAdConfig(mConfig);
            }
        }

        // Shared by both start paths: install days come from UnitySta.getAppOpenDays, and a null
        // property object is swapped for an empty one while any other object passes through
        // unchanged.
        ThinkingDataListener listener = new ThinkingDataListener() {
            @Override
            public int getUserInstallDay() {
                return UnitySta.getAppOpenDays();
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                if (properties == null) {
                    return new JSONObject();
                } else {
                    return properties;
                }
            }
        };
        // On login the account id is added as the UnityAdjust session callback parameter
        // ta_account_id; logout removes it, so the parameter follows the current login state.
        ThinkingData.sharedInstance(TALabel.DEFAULT).addLoginEvent(new ThinkingDataLoginHandler() {
            @Override
            public void onLoggedIn(String accountId) {
                UnityAdjust.addSessionCallbackParameter("ta_account_id", accountId);
            }

            @Override
            public void onLoggedOut() {
                UnityAdjust.removeSessionCallbackParameter("ta_account_id");
            }
        });

        // Legacy users get a DefaultControl built from the local rate in AppConfig and start
        // synchronously, so initCompleted fires before initDefaultTA returns; all other users wait
        // for a server configuration.
        if (DefaultControl.isLegacyUser(TALabel.DEFAULT)) {
            DefaultConfiguration configuration = new DefaultConfiguration(AppConfig.getTARate(AppContext.getContext()));
            DefaultControl control = new DefaultControl(TALabel.DEFAULT, configuration, new RateControlListener() {
                @Override
                public boolean isOn() {
                    // The switch is checked in this order: MeltenoSta once MeltenoGameShow has
                    // initialised, then per-country AppConfig, otherwise on.
                    if (MeltenoGameShow.isInited()) {
                        return MeltenoSta.isTAOn();
                    }

                    String countryCode = UnitySta.getCountryCode();
                    if (!TextUtils.isEmpty(countryCode)) {
                        return AppConfig.isTAOn(AppContext.getContext(), countryCode);
                    }

                    return true;
                }

                @Override
                public void onMatchingSuccess() {

                }
            });
            ThinkingData.sharedInstance(TALabel.DEFAULT).start(control, listener);
            initCompleted();
        } else {
            // Refresh success and failure are ignored here; only onResult can start the instance.
            ConfigHelper.Listener mListener = new ConfigHelper.Listener() {
                @Override
                public void onRefreshSuccess() {

                }

                @Override
                public void onRefreshFailure(String s) {

                }

                @Override
                public void onResult(ServerConfiguration configuration) {
                    // A null configuration leaves the instance unstarted and initCompleted
                    // uncalled, so Listener objects get no notification from this callback.
                    if (configuration == null) return;

                    // Event-type tracking is switched on only on this server-controlled path, and
                    // before start is called.
                    ThinkingData.sharedInstance(TALabel.DEFAULT).setEnableTrackEventType(true);
                    RateControlListener rateControlListener = new RateControlListener() {
                        @Override
                        public boolean isOn() {

                            // Always reports on, unlike the legacy listener, which checks
                            // MeltenoSta and AppConfig.
                            return true;
                        }

                        @Override
                        public void onMatchingSuccess() {

                        }
                    };

                    ServerControl serverControl = new ServerControl(TALabel.DEFAULT, configuration, rateControlListener);
                    ThinkingData.sharedInstance(TALabel.DEFAULT).start(serverControl, listener);

                    initCompleted();
                }
            };

            ConfigHelper.requestServerConfig(mListener, TALabel.DEFAULT, AppContext.getInstance().isDebug());
        }
    }

    /**
     * Registers one manager listener and one revenue listener on DGAdMediationManager.INSTANCE;
     * each tracking call passes TALabel.DEFAULT as a string followed by the same DGAdInfo fields,
     * with the eCPM added for revenue.
     */
    private static void addAdListener() {
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onSdkInitStart(String ad) {

            }

            @Override
            public void onSdkInitComplete(String ad) {

            }

            @Override
            public void onAdStartLoad(DGAdType adType, String unitId) {
            }

            @Override
            public void onAdLoaded(DGAdInfo info) {
            }

            @Override
            public void onAdLoadFailed(String id, String errorMessage) {
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo info) {
            }

            @Override
            public void onAdDisplayed(DGAdInfo info) {
                // Impressions are tracked only for full-screen ad types.
                if (info.getAdType().isFullScreenAd()) {
                    TA.trackAdImpression(
                            TALabel.DEFAULT.toString(),
                            info.getTransactionId(),
                            info.getUnitId(),
                            info.getAdType().name(),
                            info.getPlatform().getName(),
                            info.getNetworkUnitId(),
                            info.getAdMedian().name(),
                            info.getToken(),
                            info.getCreativeId(),
                            info.getAdReviewCreativeId(),
                            info.getAdDspId(),
                            info.getAdDspName(),
                            info.getAdWaterfallTestName()
                    );
                }
            }

            @Override
            public void onAdHidden(DGAdInfo info) {
                DGAdType adType = info.getAdType();
                // Only full-screen ads unset the playing_ad_id super property and report a close;
                // other types and a null type are ignored.
                if (adType!=null&&adType.isFullScreenAd()) {

                    TA.unsetSuperProperty("playing_ad_id");
                    TA.trackAdDidClose(
                            TALabel.DEFAULT.toString(),
                            info.getTransactionId(),
                            info.getUnitId(),
                            info.getAdType().name(),
                            info.getPlatform().getName(),
                            info.getNetworkUnitId(),
                            info.getAdMedian().name(),
                            info.getToken(),
                            info.getCreativeId(),
                            info.getAdReviewCreativeId(),
                            info.getAdDspId(),
                            info.getAdDspName(),
                            info.getAdWaterfallTestName()
                    );
                }
            }

            @Override
            public void onAdClicked(DGAdInfo info) {
                // Clicks are tracked for every ad type, not only full-screen ones.
                TA.trackAdDidClick(TALabel.DEFAULT.toString(),
                        info.getTransactionId(),
                        info.getUnitId(),
                        info.getAdType().name(),
                        info.getPlatform().getName(),
                        info.getNetworkUnitId(),
                        info.getAdMedian().name(),
                        info.getToken(),
                        info.getCreativeId(),
                        info.getAdReviewCreativeId(),
                        info.getAdDspId(),
                        info.getAdDspName(),
                        info.getAdWaterfallTestName());
            }

            @Override
            public void onUserRewarded(DGAdInfo info, DGAdReward reward) {
                // Rewards are also tracked without any ad-type filter.
                TA.trackAdDidReward(
                        TALabel.DEFAULT.toString(),
                        info.getTransactionId(),
                        info.getUnitId(),
                        info.getAdType().name(),
                        info.getPlatform().getName(),
                        info.getNetworkUnitId(),
                        info.getAdMedian().name(),
                        info.getToken(),
                        info.getCreativeId(),
                        info.getAdReviewCreativeId(),
                        info.getAdDspId(),
                        info.getAdDspName(),
                        info.getAdWaterfallTestName()
                );
            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo info) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo info) {

            }

            @Override
            public void onBidResponse(DGAdInfo info) {

            }

            @Override
            public void onBidResponseFailure(DGAdInfo info) {

            }
        });

        DGAdMediationManager.INSTANCE.addAdRevenueListener(new DGAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(DGAdInfo info) {
                // Full-screen revenue goes to trackAdRevenue with the eCPM; other types fall to
                // the else branch, where only Banner ads are recorded, and only when the
                // banner-revenue metadata switch was on at init.
                if (info.getAdType().isFullScreenAd()) {
                    TA.trackAdRevenue(
                            TALabel.DEFAULT.toString(),
                            info.getTransactionId(),
                            info.getUnitId(),
                            info.getAdType().name(),
                            info.getPlatform().getName(),
                            info.getNetworkUnitId(),
                            info.getEcpm(),
                            info.getAdMedian().name(),
                            info.getToken(),
                            info.getCreativeId(),
                            info.getAdReviewCreativeId(),
                            info.getAdDspId(),
                            info.getAdDspName(),
                            info.getAdWaterfallTestName()
                    );
                } else if (enableBannerRevenue) {
                    if (info.getAdType() == DGAdType.Banner) {
                        // Banner revenue uses getRevenue rather than the eCPM, together with the
                        // mediation name, platform and unit ids.
                        TA.recordBannerRevenue(
                                info.getRevenue(),
                                info.getAdMedian().name(),
                                info.getPlatform().getName(),
                                info.getUnitId(),
                                info.getNetworkUnitId());
                    }
                }
            }
        });
    }


    /**
     * Reports purchase start, success and failure as recharge, recharge_success and recharge_fail;
     * the start callback stores the SKU and transaction id that the other two use to match and tag
     * their events.
     */
    private static void addBillingListener() {
        UnityIap.getInstance().addCallback(new UnityIapCallback() {
            @Override
            public void onIapSetupDidFinish(boolean success) {
            }

            @Override
            public void onIapPurchaseDidStart(String sku, IUnitySkuDetails skuDetail) {
                AppContext.crashlyticsLog("onIapPurchaseDidStart sku=%s ...", sku);
                // Overwrites any pending SKU and transaction id, so only the most recently started
                // purchase can be matched.
                TAHelper.sPurchasingSku = sku;
                // A random UUID joined to the SKU with a hyphen, for example a start for gems_100
                // gives "<uuid>-gems_100", so each start gets its own id that still shows the SKU.
                TAHelper.sPurchasingTransactionId = UUID.randomUUID().toString() + "-" + sku;
                JSONObject eventProperty = new JSONObject();
                // Defaults to true when the key has never been written; a successful purchase sets
                // it to false.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                try {
                    eventProperty.put("pay_reason", sku);
                    eventProperty.put("is_first_pay", isFirstPay);
                    if (TAHelper.sPurchasingTransactionId != null) {
                        eventProperty.put("transaction_id", TAHelper.sPurchasingTransactionId);
                    }
                    if (skuDetail != null) {
                        // Price is the micros amount divided by 1,000,000, so 4990000 micros gives
                        // 4.99; pay_type holds the currency code.
                        double price = new BigDecimal(skuDetail.getPriceAmountMicros())
                                .divide(new BigDecimal(1000_000)).doubleValue();
                        eventProperty.put("pay_type", skuDetail.getPriceCurrencyCode());
                        eventProperty.put("pay_amount", price);
                    }
                } catch (JSONException e) {
                }
                TA.track(TALabel.DEFAULT.toString(), "recharge", eventProperty);
            }

            @Override
            public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetail) {
                // With no SKU details no price can be computed, so nothing is tracked or changed,
                // not even the first-pay flag.
                if (skuDetail == null) return;

                int quantity = purchase.getQuantity();
                // Unit price times quantity, so 1990000 micros with quantity 3 gives 1.99 × 3 =
                // 5.97, held as a double.
                double price = new BigDecimal(skuDetail.getPriceAmountMicros())
                        .divide(new BigDecimal(1000_000)).doubleValue() * quantity;

                AppContext.crashlyticsLog("onIapPurchaseDidFinish sku=%s revenue=%f currency=%s orderId=%s isTestOrder=%s",
                        purchase.getSku(), price, skuDetail.getPriceCurrencyCode(), purchase.getOrderId(), purchase.isTestOrder());
                // The flag is read before it is cleared, so the first successful purchase still
                // reports is_first_pay true and every later one reports false.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                if (isFirstPay) {
                    UserPrefs.setBoolForKey("is_first_pay", false);
                }

                // Only a purchase whose SKU matches the started one is tracked, and clearing the
                // SKU stops a repeat finish or a later fail from being tracked again; an unmatched
                // purchase still clears the first-pay flag but sends no event.
                if (purchase.getSku().equals(TAHelper.sPurchasingSku)) {
                    TAHelper.sPurchasingSku = null;
                    JSONObject eventProperty = new JSONObject();
                    try {
                        eventProperty.put("pay_reason", purchase.getSku());
                        eventProperty.put("is_first_pay", isFirstPay);
                        eventProperty.put("pay_type", skuDetail.getPriceCurrencyCode());
                        eventProperty.put("pay_amount", price);
                        eventProperty.put("is_test_order", purchase.isTestOrder());
                        if (purchase.getOrderId() != null) {
                            eventProperty.put("order_id", purchase.getOrderId());
                        }
                        // Reuses the id set at start, so recharge and recharge_success carry the
                        // same transaction_id.
                        if (TAHelper.sPurchasingTransactionId != null) {
                            eventProperty.put("transaction_id", TAHelper.sPurchasingTransactionId);
                        }
                    } catch (JSONException e) {
                    }

                    TA.track(TALabel.DEFAULT.toString(), "recharge_success", eventProperty);
                    JSONObject userProperty = new JSONObject();
                    try {
                        // total_revenue is increased through userAdd by the same price, already
                        // multiplied by quantity.
                        userProperty.put("total_revenue", price);
                    } catch (JSONException e) {
                    }
                    TA.userAdd(TALabel.DEFAULT.toString(), userProperty);
                }
            }

            @Override
            public void onIapPurchaseDidRevoke(IUnityPurchase purchase) {
            }

            @Override
            public void onIapPurchaseDidFail(String sku, IUnitySkuDetails skuDetail, String error, UnityBillingError errorCode) {
                AppContext.crashlyticsLog("onIapPurchaseDidFail sku=%s error=%s errorCode=%s", sku, error, errorCode);
                // Failures for a SKU other than the pending one are ignored; a match clears the
                // pending SKU, so each start yields at most one tracked outcome.
                if (!sku.equals(TAHelper.sPurchasingSku)) return;
                TAHelper.sPurchasingSku = null;
                JSONObject eventProperty = new JSONObject();
                // Read but not changed, because a failed purchase does not end first-pay status.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                try {
                    eventProperty.put("pay_reason", sku);
                    eventProperty.put("is_first_pay", isFirstPay);
                    // pay_error joins the error code and message with an underscore, so a code
                    // that prints as E with message msg gives "E_msg"; pay_error_code holds the
                    // value from getCode().
                    eventProperty.put("pay_error", StringUtil.format("%s_%s", errorCode, error));
                    eventProperty.put("pay_error_code", errorCode.getCode());
                    if (TAHelper.sPurchasingTransactionId != null) {
                        eventProperty.put("transaction_id", TAHelper.sPurchasingTransactionId);
                    }
                    if (skuDetail != null) {
                        double price = new BigDecimal(skuDetail.getPriceAmountMicros())
                                .divide(new BigDecimal(1000_000)).doubleValue();
                        eventProperty.put("pay_type", skuDetail.getPriceCurrencyCode());
                        eventProperty.put("pay_amount", price);
                    }
                } catch (JSONException e) {
                }
                TA.track(TALabel.DEFAULT.toString(), "recharge_fail", eventProperty);
            }

            @Override
            public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] skuDetails) {
            }

            @Override
            public void onIapQuerySkuDetailDidFail(String error) {
            }

            @Override
            public void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases) {
            }
        });
    }


}
