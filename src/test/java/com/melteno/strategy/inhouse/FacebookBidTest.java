/*
 * Tests the Facebook bidding path of the InHouse strategy, covering the choice of bid format, the
 * validation of app and placement ids, and single bid requests. It also runs a full launch in
 * which configured Facebook bids load, show and report revenue. info() builds a placement map with
 * only the ids given. Settings and debug settings are set through DataTransferStation, and results
 * are collected from listeners, Unity messages and the BiddingKit log.
 */
package com.melteno.strategy.inhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.strategy.inhouse.bidding.DGAdBidAdapter;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequest;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequestMgr;
import com.melteno.strategy.inhouse.facebook.DGFacebook;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookBidTest {
    private static Map<String, Object> info(String appId, String placementId) {
        Map<String, Object> info = new HashMap<>();
        // A null id is left out of the map rather than stored as null, so isValid sees the key as
        // absent.
        if (appId != null) info.put(DGFacebook.APP_ID_KEY, appId);
        if (placementId != null) info.put(DGFacebook.PLACEMENT_ID_KEY, placementId);
        return info;
    }

    @Test
    public void bannerHeightPicksTheSmallestFormatThatFits() {
        // The smallest banner format that fits the height is picked: 50 gives 50, 60 gives 90, 250
        // gives 250, and 251 fits none, so the result is null.
        assertEquals(FacebookAdBidFormat.BANNER_HEIGHT_50, DGFacebook.getBannerBidFormat(50));
        assertEquals(FacebookAdBidFormat.BANNER_HEIGHT_90, DGFacebook.getBannerBidFormat(60));
        assertEquals(FacebookAdBidFormat.BANNER_HEIGHT_250, DGFacebook.getBannerBidFormat(250));
        assertNull(DGFacebook.getBannerBidFormat(251));
        assertEquals(FacebookAdBidFormat.REWARDED_VIDEO, DGFacebook.getBidFormat(DGAdType.RewardedVideo, 0));
        assertNull(DGFacebook.getBidFormat(DGAdType.Unknown, 0));
    }

    @Test
    public void configNeedsBothIdsPairedUnderTheDebuggerAndAHeightForBanners() {
        // With the first DGAdSettings flag true, the placement id must start with the app id and
        // an underscore: 11_22 passes for app 11, and 33_22 fails.
        DataTransferStation.INSTANCE.setSettings(new DGAdSettings(true, false, "US", 0, null, 0.0, null, null, null));
        assertTrue(DGFacebook.isValid(DGAdType.Interstitial, info("11", "11_22")));
        assertFalse(DGFacebook.isValid(DGAdType.Interstitial, info("11", "33_22")));
        assertFalse(DGFacebook.isValid(DGAdType.Interstitial, info("11", null)));
        // A banner also needs adHeight in its map, and 50 makes it valid.
        assertFalse(DGFacebook.isValid(DGAdType.Banner, info("11", "11_22")));
        Map<String, Object> banner = info("11", "11_22");
        banner.put("adHeight", 50);
        assertTrue(DGFacebook.isValid(DGAdType.Banner, banner));
        // The flag is set back to false for later tests.
        DataTransferStation.INSTANCE.setSettings(new DGAdSettings(false, false, "US", 0, null, 0.0, null, null, null));
    }

    @Test
    public void bidRequestAnswersWithTheScaledBidOrFails() throws Exception {
        DGAdUtils.setContext(RuntimeEnvironment.getApplication());
        // Both entries are Facebook placements under rv; fb_bad is paired below with a map that
        // lacks a placement id.
        DGAdConfig.getInstance().setPlacementJSON(new JSONObject(
                "{\"placements\":{\"rv\":[{\"platform_id\":\"fb\",\"platform\":\"Facebook\"},{\"platform_id\":\"fb_bad\",\"platform\":\"Facebook\"}]}}"));
        List<String> results = new ArrayList<>();
        DGAdBidRequest.Listener listener = new DGAdBidRequest.Listener() {
            public void onBidRequestLoaded(DGAdBidRequest r) { results.add("loaded " + r.getRequestId() + " " + r.getAdapter().getBid().getPrice()); }
            public void onBidRequestFailed(DGAdBidRequest r, String error) { results.add("failed " + r.getRequestId()); }
            public void onBidRequestTimeout(DGAdBidRequest r) { results.add("timeout"); }
            public void onBidRequestDiscard(DGAdBidRequest r) { results.add("discard"); }
        };
        // destroy() is called before the requests are added, so the manager begins this test from
        // that state.
        DGAdBidRequestMgr.getInstance().destroy();
        DGAdBidRequestMgr.getInstance().addRequest(new DGAdBidRequest(new DGAdBidAdapter("fb", info("11", "11_22"), DGAdType.RewardedVideo), listener, 5000, 10000));
        DGAdBidRequestMgr.getInstance().addRequest(new DGAdBidRequest(new DGAdBidAdapter("fb_bad", info("11", null), DGAdType.RewardedVideo), listener, 5000, 10000));
        // Polls for up to 20 × 500 ms, ten seconds of looper time, until both requests have
        // answered.
        for (int i = 0; i < 20 && results.size() < 2; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(2, results.size());
        assertTrue(results.get(0).startsWith("loaded fb "));
        double price = Double.parseDouble(results.get(0).substring("loaded fb ".length()));
        // BiddingKit bids in cents (100 to 1999 here): the bid's eCPM is a hundredth of it
        assertTrue(price >= 1.0 && price < 20.0);
        // The request without a placement id fails rather than timing out.
        assertEquals("failed fb_bad", results.get(1));
    }

    @Test
    public void wonAudienceNetworkBidsShowAtTheirPriceFromTheAppsStart() throws Exception {
        // Each entry bids with app id 111; the formats give placement ids 111_222 for rewarded
        // video and 111_333 for fullscreen.
        String entry = "{\"platform_id\":\"fb_%s\",\"platform\":\"Facebook\",\"bidding\":true,"
                + "\"platform_app_id\":\"111\",\"platform_placement_id\":\"111_%s\"}";
        // The launch reads this debug config, which puts one bidding Facebook entry under each of
        // the InHouse rv and fs placements.
        DataTransferStation.INSTANCE.getDebugSettings().put("debug_griffin_max_global_config", "{\"globalConfig\":{},"
                + "\"mediation_InHouse\":{\"rewardVideo\":{\"placement_id\":\"rv\"},\"fullscreen\":{\"placement_id\":\"fs\"},"
                + "\"placements\":{\"rv\":[" + String.format(entry, "rv", "222") + "],\"fs\":[" + String.format(entry, "fs", "333") + "]}}}");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Up to 100 rounds of 500 ms looper time plus 20 ms of real time, until both ad types are
        // ready.
        for (int i = 0; i < 100 && !(DGAdMediationManager.INSTANCE.isAdReady(DGAdType.RewardedVideo, null, null)
                && DGAdMediationManager.INSTANCE.isAdReady(DGAdType.Interstitial, null, null)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        UnityPlayer.clearMessages();
        DGAdMediationManager.INSTANCE.showAd("tok-rv", DGAdType.RewardedVideo, null);
        DGAdMediationManager.INSTANCE.showAd("tok-fs", DGAdType.Interstitial, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> toGame = new ArrayList<>();
        Map<String, JSONObject> revenue = new HashMap<>();
        // Revenue messages are kept by token, and the other messages apart from the *Loaded ones
        // become "method token platform" lines.
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            JSONObject message = new JSONObject(m.message);
            if (m.method.equals("onAdRevenuePaid")) revenue.put(message.getString("token"), message);
            else if (!m.method.endsWith("Loaded")) toGame.add(m.method + " " + message.getString("token") + " " + message.getString("platform"));
        }
        assertTrue(toGame.toString(), toGame.containsAll(List.of("onRewardedVideoShown tok-rv Facebook",
                "onRewardedVideoCompleted tok-rv Facebook", "onRewardedVideoDismissed tok-rv Facebook",
                "onInterstitialShown tok-fs Facebook", "onInterstitialDismissed tok-fs Facebook")));
        // each bid was told it won, and the game's revenue is its price: BiddingKit's cents / 100 is the eCPM
        for (String[] ad : new String[][]{{"tok-rv", "111_222"}, {"tok-fs", "111_333"}}) {
            // Finds the BiddingKit log line "win <placement> <cents>" and takes its third word; -1
            // means no win was logged.
            double cents = ShadowLog.getLogsForTag("BiddingKit").stream().filter(l -> l.msg.startsWith("win " + ad[1] + " "))
                    .mapToDouble(l -> Double.parseDouble(l.msg.split(" ")[2])).findFirst().orElse(-1);
            assertTrue(cents > 0);
            assertEquals(cents / 100, Double.parseDouble(revenue.get(ad[0]).getString("ecpm")), 1e-9);
            // Revenue per impression is a thousandth of the eCPM, for example 550 cents gives an
            // eCPM of 5.5 and a revenue of 0.0055.
            assertEquals(cents / 100000, Double.parseDouble(revenue.get(ad[0]).getString("revenue")), 1e-9);
        }
        // Pauses the mediation so it loads nothing after the test.
        DGAdMediationManager.INSTANCE.onPause();
    }
}
