/*
 * Ties the TE parts together in a single instance made by init. The constructor loads the stored
 * test state and builds ClientDataAnalytics, TeNetworkManager and TeInfoCheck on one shared
 * TeUserPrefs. It then points the network answer back at check(), registers game, ad-revenue and
 * purchase listeners, and runs check() once. check() refreshes the client side of TeActivateData
 * and hands it to TeInfoCheck, and requestParams() builds the player fields that every TE request
 * body carries. Before init, the static entry points answer with a failure message, "{}", "" or
 * false.
 */
package com.melteno.engage.te.domain;

import com.fenrezo.UnityMessenger;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.engage.te.model.request.TERequestParams;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;

/**
 * TE A/B tests and activities: the game's entry points (static) and the start at launch, which
 * loads the stored tests, follows level, purchase and ad events, and runs the client activation
 * check at start and whenever the level, a purchase or the server's answer changes its inputs.
 */
public class TeManager {
    /**
     * Only init sets it, and no shown code clears it; the static entry points test it to see
     * whether TE is running.
     */
    private static TeManager sInstance;

    private final String versionName;
    private final TeInfoData infoData;
    private final ClientDataAnalytics clientData;
    private final TeNetworkManager networkManager;
    private final TeInfoCheck infoCheck;

    /** Called once from the Application, after UnitySta.onAppOpen. */
    public static synchronized void init(String versionName) {
        // A second call keeps the first instance, even if versionName differs.
        if (sInstance == null) sInstance = new TeManager(versionName);
    }

    private TeManager(String versionName) {
        this.versionName = versionName;
        TeUserPrefs prefs = new TeUserPrefs();
        infoData = new TeInfoData(prefs);
        infoData.getInfoFromPrefs();
        // Set after loading from prefs; the game's account callback later replaces this TA id.
        infoData.setUserId(TA.getDistinctId());
        clientData = new ClientDataAnalytics(prefs);
        // requestParams is passed as a Supplier, so each request body is built from the values
        // current when it is sent.
        networkManager = new TeNetworkManager(infoData, this::requestParams);
        infoCheck = new TeInfoCheck(infoData, new TeTATracker(), new TeTAData(prefs), networkManager, clientData);
        // Set before addListeners() and the first check(), so an answer to any request from here
        // on reruns check() once it is stored.
        networkManager.setOnUpdate(this::check);
        addListeners();
        check();
    }

    /** Asks the server for the templates' tests and strategies; the game hears the answer. */
    public static void requestABTest(String[] templateIds) {
        if (sInstance == null) {
            // The game gets its usual failure callback with code -1, so it needs no check of its
            // own that init has run.
            UnityMessenger.onABTestRequestFailed("-1", "TE not initialized", templateIds);
            return;
        }
        sInstance.networkManager.requestABTest(templateIds);
    }

    public static String getExpInfo(String templateId) {
        // An empty JSON object, so the game can still parse the answer.
        return sInstance == null ? "{}" : sInstance.infoData.getExpInfo(templateId);
    }

    public static String getStrategyId(String templateId) {
        return sInstance == null ? "" : sInstance.infoData.getStrategyId(templateId);
    }

    public static boolean isInABTest(String templateId) {
        return sInstance != null && sInstance.infoData.isInABTest(templateId);
    }

    private void check() {
        // Fills the stored client data and writes it back with setClientActivateData before the
        // check, so TeInfoCheck reads the fresh values.
        TeActivateData client = infoData.getClientActivateData();
        client.setBundleId(AppContext.getContext().getPackageName());
        client.setCountrycode(UnitySta.getCountryCode());
        client.setAdNetwork(UnityAdjust.adjustGetAttrNetwork());
        client.setCampaign(UnityAdjust.adjustGetAttrCampaign());
        client.setMedia_source(UnityAppsFlyer.getAttrNetwork());
        client.setAppVersion(versionName);
        client.setCurrCohortDays(UnitySta.getAppOpenDays());
        client.setCurrActiveDays(UnitySta.getAppTotalDays());
        // Purchases are counted in whole currency units: micros divided by 1,000,000, as addPay
        // gets them.
        client.setTotalPaidAmount(clientData.getTotalPayAmount());
        infoData.setClientActivateData(client);
        infoCheck.checkActivateData();
    }

    private TERequestParams requestParams() {
        // Client fields are read as the last check() left them, so a country or attribution change
        // shows here only after the next check().
        TeActivateData client = infoData.getClientActivateData();
        TERequestParams params = new TERequestParams();
        params.setUserId(infoData.getUserId());
        params.setAd_network(client.getAdNetwork());
        params.setCountry(client.getCountrycode());
        params.setVersion(versionName);
        params.setMedia_source(client.getMedia_source());
        params.setCampaign(client.getCampaign());
        params.setLevel(client.getCurrLevel());
        params.setCohortDay(client.getCurrCohortDays());
        params.setActiveDay(client.getCurrActiveDays());
        // Pay and ad figures come from ClientDataAnalytics at call time, so ad shows recorded
        // since the last check() are included.
        params.setTotal_paid_amount(clientData.getTotalPayAmount());
        params.setPaid_amount_latest7day(clientData.getRecent7DaysPayAmount());
        params.setTotal_rv_watch_num(clientData.getTotalRVCount());
        params.setRv_watch_num_latest7day(clientData.getRecent7DaysRVNum());
        params.setTotal_fs_watch_num(clientData.getTotalFSCount());
        params.setFs_watch_num_latest7day(clientData.getRecent7DaysFSNum());
        params.setTotal_ads_revenue(clientData.getTotalAdsRevenue());
        return params;
    }

    private void addListeners() {
        UnityGame.addListener(new UnityGame.Listener() {
            public void onGameEvent(String name, String params) { }

            public void onGameAccountDidChange(String account) {
                infoData.setUserId(account);
            }

            public void onGameLevelDidChange(int level) {
                // The level is stored before check(), so the check and later request bodies both
                // see it.
                infoData.getClientActivateData().setCurrLevel(level);
                check();
            }

            public void onUserLevelDidChange(int level) { }
        });
        DGAdMediationManager.INSTANCE.addAdRevenueListener(adInfo -> {
            // A missing revenue counts as 0, so the show is still counted.
            double revenue = adInfo.getRevenue() != null ? adInfo.getRevenue() : 0;
            // Ad types other than rewarded video and interstitial are not counted.
            if (adInfo.getAdType() == DGAdType.RewardedVideo) {
                clientData.addAdShow(true, revenue);
            } else if (adInfo.getAdType() == DGAdType.Interstitial) {
                clientData.addAdShow(false, revenue);
            }
        });
        UnityIap.getInstance().addCallback(new UnityIapCallback() {
            public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails details) {
                // A purchase with no sku details, or marked as a test order, is not counted and
                // does not trigger check().
                if (details == null || purchase.isTestOrder()) return;
                // Price micros over 1,000,000 times the quantity: 1,990,000 micros bought twice
                // adds 3.98.
                clientData.addPay(details.getPriceAmountMicros() / 1_000_000f * purchase.getQuantity());
                // Rerun because the total paid amount is one of the client values.
                check();
            }

            public void onIapPurchaseDidRevoke(IUnityPurchase purchase) { }
        });
    }
}
