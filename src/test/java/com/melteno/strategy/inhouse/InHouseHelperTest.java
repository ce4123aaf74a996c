/*
 * Drives the in-house mediation helper end to end under Robolectric. Each test that calls start
 * resets the process-wide request managers and registers a listener that turns every ad callback
 * into a short string in events and keeps loaded ads by unit id. It then inits the helper with a
 * placement config. Loading finishes asynchronously, so tests pump the main looper through
 * runUntil until the expected loads or events appear, then assert on the recorded strings. The
 * banner and freeze tests call the banner factory and the adapter's static failure bookkeeping
 * directly, without the helper.
 */
package com.melteno.strategy.inhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DGRouter;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequestMgr;
import com.melteno.strategy.inhouse.event.DGAdBannerCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdBannerFactory;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdRequestMgr;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InHouseHelperTest {
    /**
     * Two placements: rv holds an Admob entry priced by a fixed ecpm of 12.5 and a Facebook entry
     * flagged for bidding with no ecpm, and fs holds one Admob entry at 8. With all three loaded,
     * loaded has the keys admob_rv, facebook_rv and admob_fs.
     */
    private static final String CONFIG = "{"
            + "\"rewardVideo\":{\"placement_id\":\"rv\"},\"fullscreen\":{\"placement_id\":\"fs\"},"
            + "\"placements\":{"
            + "\"rv\":[{\"platform_id\":\"admob_rv\",\"platform\":\"Admob\",\"ecpm\":12.5,\"platform_placement_id\":\"ca-app-pub-1/rv\"},"
            + "{\"platform_id\":\"facebook_rv\",\"platform\":\"Facebook\",\"bidding\":true,\"platform_app_id\":\"111\",\"platform_placement_id\":\"111_222\"}],"
            + "\"fs\":[{\"platform_id\":\"admob_fs\",\"platform\":\"Admob\",\"ecpm\":8,\"platform_placement_id\":\"ca-app-pub-1/fs\"}]}}";

    /**
     * Each recording callback appends one fixed-format line such as "loaded RewardedVideo
     * admob_rv", and the tests compare these exact strings, so a format change here must be
     * matched in the assertions.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Keyed by unit id, so a reload of the same unit replaces the earlier info instead of raising
     * the count.
     */
    private final Map<String, DGAdInfo> loaded = new HashMap<>();

    private final DGAdManagerListener recorder = new DGAdManagerListener() {
        public void onSdkInitStart(String name) { events.add("initStart " + name); }
        public void onSdkInitComplete(String name) { events.add("initComplete " + name); }
        public void onAdStartLoad(DGAdType type, String mediation) { events.add("startLoad " + type + " " + mediation); }
        public void onAdLoaded(DGAdInfo info) { loaded.put(info.getUnitId(), info); events.add("loaded " + info.getAdType() + " " + info.getUnitId()); }
        public void onAdLoadFailed(String unitId, String error) { events.add("loadFailed " + unitId); }
        public void onAdDisplayed(DGAdInfo info) { events.add("displayed " + info.getAdType() + " " + info.getToken()); }
        public void onAdDisplayFailed(DGAdInfo info) { events.add("displayFailed " + info.getAdType() + " " + info.getToken()); }
        public void onAdHidden(DGAdInfo info) { events.add("hidden " + info.getAdType()); }
        public void onAdClicked(DGAdInfo info) { }
        public void onUserRewarded(DGAdInfo info, DGAdReward reward) { events.add("rewarded " + reward.getAmount()); }
        public void onRewardedVideoStarted(DGAdInfo info) { }
        public void onRewardedVideoCompleted(DGAdInfo info) { }
        public void onBidResponse(DGAdInfo info) { }
        public void onBidResponseFailure(DGAdInfo info) { }
    };

    /**
     * Pumps the main looper in 500 ms steps of simulated time until the condition holds, for at
     * most 200 rounds (100 simulated seconds). It returns quietly when the rounds run out, so a
     * load that never finishes shows up as a failed assertion after the call, not here.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(5);
        }
    }

    private InHouseHelper start(String config) throws Exception {
        // the request managers are process-wide: drop what an earlier test (its looper now reset) left running
        DGAdRequestMgr.getInstance().destroy();
        DGAdBidRequestMgr.getInstance().destroy();
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The handler's listener list is process-wide; the recorder added here is what fills this
        // instance's events and loaded.
        DGAdHandler.INSTANCE.getAdManagerListener().add(recorder);
        // These observers record the helper posting to the two Max start routes; the tests expect
        // both to fire even when a placement is disabled or has no entries.
        DGRouter.INSTANCE.addObserver("max_rv_start_router", data -> events.add("router rv"));
        DGRouter.INSTANCE.addObserver("max_fs_start_router", data -> events.add("router fs"));
        InHouseHelper helper = new InHouseHelper();
        helper.init(activity, new JSONObject(config), new JSONObject(), new ArrayList<>(Arrays.asList("mediation_InHouse", "mediation_Max")));
        return helper;
    }

    @Test
    public void initLoadsBothTypesReleasesMaxAndShowsARewardedVideo() throws Exception {
        List<Double> revenues = new ArrayList<>();
        // Added before start so the revenue of the shown ad is caught; one show must yield exactly
        // one revenue value.
        DGAdHandler.INSTANCE.getAdRevenueListener().add(info -> revenues.add(info.getRevenue()));
        InHouseHelper helper = start(CONFIG);
        runUntil(() -> loaded.size() == 3);

        assertTrue(events.contains("initStart InHouse"));
        assertTrue(events.contains("initComplete InHouse"));
        assertTrue(events.contains("router rv"));
        assertTrue(events.contains("router fs"));
        DGAdInfo rv = loaded.get("admob_rv");
        assertEquals(DGAdMedian.InHouse, rv.getAdMedian());
        assertEquals(DGAdPlatform.Admob, rv.getPlatform());
        assertEquals(12.5, rv.getEcpm(), 0);
        assertEquals(8.0, loaded.get("admob_fs").getEcpm(), 0);
        // the Facebook entry bid, then its Audience Network ad loaded at the bid price
        DGAdInfo facebook = loaded.get("facebook_rv");
        assertEquals(DGAdPlatform.Facebook, facebook.getPlatform());
        assertTrue(facebook.getEcpm() >= 1.0 && facebook.getEcpm() < 20.0);

        // Cleared so the show's own events begin at index 0.
        events.clear();
        // The transaction id picks which cached rewarded ad to show, and the token "tok" must come
        // back on the displayed event.
        helper.show("tok", null, DGAdType.RewardedVideo, rv.getTransactionId());
        // Waits for the reload as well as the hide, because the reload's loaded event comes after
        // the first three events and is asserted below.
        runUntil(() -> events.contains("hidden RewardedVideo") && events.contains("loaded RewardedVideo admob_rv"));
        assertEquals(Arrays.asList("displayed RewardedVideo tok", "rewarded 1", "hidden RewardedVideo"),
                events.subList(0, 3));
        assertEquals(1, revenues.size());
        assertTrue(revenues.get(0) > 0);
        // the shown ad left the cache and its entry loaded the next one
        assertTrue(events.contains("loaded RewardedVideo admob_rv"));
    }

    @Test
    public void admobBannerLoadsAtItsSizeAndPays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the Admob banner custom event straight from the factory, with the placement id
        // under DGAdConfig.PLACEMENT_KEY; no helper or request manager takes part.
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Admob).loadBanner(activity, new DGAdBannerCustomEvent.Listener() {
            public void onBannerLoadSuccess(View bannerView, String adUnitId, DGAdPlatform platform) {
                events.add("loaded " + adUnitId + " " + bannerView.getMinimumHeight());
            }
            public void onBannerLoadFailure(DGAdErrorCode errorCode) { events.add("failed " + errorCode); }
            public void onBannerShown() { events.add("shown"); }
            public void onRevenuePaid(double revenue, String currencyCode) { events.add("paid " + currencyCode); }
            public void onBannerClicked() { }
        }, Collections.singletonMap(DGAdConfig.PLACEMENT_KEY, "ca-app-pub-1/banner"));
        // A single idle runs what is already posted; the exact list below requires load, shown and
        // revenue to arrive within it, in that order.
        shadowOf(Looper.getMainLooper()).idle();
        // 50 dp in pixels: at density 2.0 this is 100, at 1.0 it is 50; the int cast drops any
        // fraction.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        assertEquals(Arrays.asList("loaded ca-app-pub-1/banner " + height, "shown", "paid USD"), events);
    }

    @Test
    public void showWithUnknownOrMissingTransactionIdFails() throws Exception {
        InHouseHelper helper = start(CONFIG);
        // Only the interstitial entry must be loaded, so an interstitial cache exists to look the
        // ids up in.
        runUntil(() -> loaded.containsKey("admob_fs"));
        // One unknown and one null transaction id, each expected to end in a displayFailed
        // carrying its own token; no looper idling happens before the asserts.
        helper.show("t1", null, DGAdType.Interstitial, "no-such-id");
        helper.show("t2", null, DGAdType.Interstitial, null);
        assertTrue(events.contains("displayFailed Interstitial t1"));
        assertTrue(events.contains("displayFailed Interstitial t2"));
        assertFalse(events.contains("displayed Interstitial t1"));
    }

    @Test
    public void disabledOrEmptyPlacementsStillReleaseMax() throws Exception {
        // rewardVideo is switched off by isDisable, and fullscreen names a placement id the config
        // never defines, since it has no placements object at all.
        start("{\"rewardVideo\":{\"isDisable\":true},\"fullscreen\":{\"placement_id\":\"none\"}}");
        runUntil(() -> events.contains("router fs"));
        assertTrue(events.contains("router rv"));
        assertTrue(events.contains("router fs"));
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void failuresFreezeANetworkUnit() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("platform_placement_id", "unit-1");
        com.melteno.strategy.inhouse.util.DGAdConfig.getInstance().setPlacementJSON(new JSONObject(CONFIG));
        // Freezing is tracked under the platform_placement_id unit-1, not the entry id admob_fs,
        // and is read back through static getters.
        DGAdAdapter adapter = new DGAdAdapter("admob_fs", info, DGAdType.Interstitial);
        // With a limit of 2 and a 60 s freeze, the asserts show the first two failures leave
        // unit-1 unfrozen and the third freezes it.
        adapter.setFrozenReqNums(2);
        adapter.setFrozenMs(60000);
        DGAdAdapter.onAdapterDidFailWithError(adapter, DGAdErrorCode.NO_FILL);
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("unit-1"));
        DGAdAdapter.onAdapterDidFailWithError(adapter, DGAdErrorCode.NO_CONNECTION);
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("unit-1"));
        DGAdAdapter.onAdapterDidFailWithError(adapter, DGAdErrorCode.NO_FILL);
        assertTrue(DGAdAdapter.getSdkFrozenMs("unit-1") > 0);
        // A successful load clears both the frozen time and the failure count.
        DGAdAdapter.onAdapterDidLoad(adapter);
        assertEquals(0, DGAdAdapter.getSdkFrozenMs("unit-1"));
        assertEquals(0, DGAdAdapter.getSdkFrozenNums("unit-1"));
    }
}
