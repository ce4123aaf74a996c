/*
 * Runs MAX mediation through MediationManager under Robolectric and checks both the ad callbacks
 * and the messages forwarded to the game through UnityPlayer. Listeners go on the process-wide
 * DGAdHandler once, guarded by the static registered flag, so Recorder writes into a static events
 * list that every test instance shares and setUp clears. Configs are built as JSON strings, mostly
 * through legacy. Unit ids put in AppLovinSdk.NO_FILL_AD_UNIT_IDS fail to load, which drives the
 * failure, waterfall and lock cases. Loading, retrying and showing are advanced by idling the main
 * looper for given seconds.
 */
package com.melteno.strategy.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.google_ad_manager.DGAdUnityListener;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdSharedPreferences;
import com.melteno.griffin.MediationManager;
import com.melteno.griffin.parse.GlobalConfigParse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaxMediationTest {
    /**
     * Static because the listener that fills it is registered once and outlives test instances;
     * setUp empties it before each test.
     */
    static final List<String> events = new ArrayList<>();
    static DGAdInfo lastLoaded; // the last interstitial loaded
    private static boolean registered;
    private Activity activity;

    @Before
    public void setUp() {
        events.clear();
        // Cleared here and in tearDown so one test's no-fill units cannot fail loads in the next.
        AppLovinSdk.NO_FILL_AD_UNIT_IDS.clear();
        DataTransferStation.INSTANCE.setSettings(new DGAdSettings(false, false, "us", 0, null, 0.0, null, "sdk-key", null));
        // DGAdHandler keeps its listeners across tests, so adding them in every setUp would record
        // each event more than once.
        if (!registered) {
            registered = true;
            DGAdHandler.INSTANCE.getAdManagerListener().add(new Recorder());
            // as the game activity does: ad events go on to the game through UnityMessenger
            DGAdHandler.INSTANCE.getAdManagerListener().add(DGAdUnityListener.INSTANCE);
            DGAdHandler.INSTANCE.getAdRevenueListener().add(DGAdUnityListener.INSTANCE);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppLovinSdk.NO_FILL_AD_UNIT_IDS.clear();
    }

    /**
     * Wraps the MAX part in a full config with an empty globalConfig, builds the manager and runs
     * what is already due, so init and the first loads are recorded before start returns.
     */
    static MediationManager start(Activity activity, String maxConfig) throws Exception {
        JSONObject config = new JSONObject("{\"globalConfig\":{},\"mediation_Max\":" + maxConfig + "}");
        MediationManager manager = new MediationManager(activity, new GlobalConfigParse(config));
        idle(0);
        return manager;
    }

    /**
     * Moves the main looper clock forward by the given seconds, then runs every task due at the
     * new time; idle(0) only runs what is already due.
     */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one ad type entry that selects algo_default and holds body as that algorithm's
     * config: legacy("banner", "{\"unit_id\":[\"bn1\"]}") gives
     * "banner":{"algorithms":"algo_default","algorithms_config":{"algo_default":{"unit_id":["bn1"]}}}.
     */
    private static String legacy(String type, String body) {
        return "\"" + type + "\":{\"algorithms\":\"algo_default\",\"algorithms_config\":{\"algo_default\":" + body + "}}";
    }

    @Test
    public void legacyPlacementsLoadShowAndBannerHides() throws Exception {
        MediationManager manager = start(activity, "{\"amazon_app_key\":\"amz-app\","
                + legacy("fullscreen", "{\"unit_id\":[\"fs1\"],\"amazon_unit_id\":[\"amz-fs\"],\"request_interval\":[[1]]}") + ","
                + legacy("rewardVideo", "{\"unit_id\":[\"rv1\"],\"request_interval\":[[1]]}") + ","
                + legacy("banner", "{\"unit_id\":[\"bn1\"]}") + "}");
        assertTrue(events.contains("init:Max"));
        assertTrue(events.contains("loaded:Interstitial:fs1"));
        assertTrue(manager.isAdReady(DGAdType.Interstitial, null, null));
        assertTrue(manager.isAdReady(DGAdType.RewardedVideo, null, null));
        // the middle channel helper started Amazon after MAX: the interstitial went out with its APS bid
        assertEquals("APS", lastLoaded.getNetworkName());

        events.clear();
        // Messages already sent are skipped by index, so only those caused by the two shows are
        // checked.
        int sent = UnityPlayer.getMessages().size();
        manager.showAd("t1", null, DGAdType.Interstitial);
        manager.showAd("t2", null, DGAdType.RewardedVideo);
        idle(1);
        List<String> toGame = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getMessages().subList(sent, UnityPlayer.getMessages().size())) {
            // Revenue messages keep only the method name, so consecutive ones compare equal and
            // collapse into one entry, which is why the expected list ends with a single
            // onAdRevenuePaid.
            String message = m.method + (m.method.equals("onAdRevenuePaid") ? "" : ":" + m.message);
            // another test may have registered the same bridge: one copy of each message is enough
            if (toGame.isEmpty() || !toGame.get(toGame.size() - 1).equals(message)) toGame.add(message);
        }
        assertEquals(List.of("onInterstitialShown", "onInterstitialDismissed", "onRewardedVideoShown",
                "onRewardedVideoCompleted", "onRewardedVideoDismissed", "onInterstitialLoaded", "onRewardedVideoLoaded",
                "onAdRevenuePaid"),
                toGame.stream().map(m -> m.split(":")[0]).collect(java.util.stream.Collectors.toList()));
        // The first forwarded message must carry the show token t1; the message text is printed if
        // it does not.
        assertTrue(toGame.get(0), toGame.get(0).contains("t1"));
        assertEquals(List.of("displayed:Interstitial:fs1:t1", "hidden:Interstitial:fs1:t1",
                "displayed:RewardedVideo:rv1:t2", "rewarded:rv1:coins:1", "hidden:RewardedVideo:rv1:t2",
                // each unit is loaded again once its ad is hidden
                "loaded:Interstitial:fs1", "loaded:RewardedVideo:rv1"), events);

        // The banner visible flag in the shared context data is set before showing and cleared
        // before hiding, in step with showAd and hideBanner.
        DataTransferStation.INSTANCE.getContextData().setBannerVisible(true);
        manager.showAd("b1", null, DGAdType.Banner);
        idle(1);
        assertTrue(events.contains("displayed:Banner:bn1:b1"));
        // The banner view is found by searching the activity's view tree; its parent container is
        // the view that turns VISIBLE and then GONE.
        MaxAdView adView = findAdView(activity.getWindow().getDecorView());
        assertEquals(View.VISIBLE, ((View) adView.getParent()).getVisibility());
        DataTransferStation.INSTANCE.getContextData().setBannerVisible(false);
        // The GONE check follows hideBanner with no idling in between.
        manager.hideBanner();
        assertEquals(View.GONE, ((View) adView.getParent()).getVisibility());
        assertTrue(events.contains("hidden:Banner:bn1:b1"));
    }

    @Test
    public void serialWaterfallMovesToTheNextUnitAfterAFailure() throws Exception {
        // fsA never fills, so the first load fails and the waterfall must move on to fsB.
        AppLovinSdk.NO_FILL_AD_UNIT_IDS.add("fsA");
        MediationManager manager = start(activity, "{" + legacy("fullscreen",
                "{\"unit_id\":[\"fsA\",\"fsB\"],\"request_interval\":[[3]],\"request_inside_interval\":\"2\"}") + "}");
        // Right after start the first unit has already failed and no interstitial is ready.
        assertEquals(List.of("init:Max", "failed:fsA"), events.subList(events.size() - 2, events.size()));
        assertFalse(manager.isAdReady(DGAdType.Interstitial, null, null));
        // Two seconds, the request_inside_interval value, is enough for fsB to be requested and
        // loaded.
        idle(2);
        assertTrue(events.contains("loaded:Interstitial:fsB"));
        assertTrue(manager.isAdReady(DGAdType.Interstitial, null, null));
    }

    @Test
    public void densityAlgorithmLoadsShowsAndLocksAFailingTier() throws Exception {
        // Both higher rewarded tiers never fill, leaving rvm1 as the rewarded unit that loads.
        AppLovinSdk.NO_FILL_AD_UNIT_IDS.addAll(List.of("rvh1", "rvh2"));
        MediationManager manager = start(activity, "{"
                + "\"fullscreen\":{\"algorithms\":\"algo_01_density\",\"algorithms_config\":{\"algo_01_density\":"
                + "{\"ad_fs_max_id_h1\":\"fsh1\"}}},"
                + "\"rewardVideo\":{\"algorithms\":\"algo_01_density\",\"algorithms_config\":{\"algo_01_density\":"
                + "{\"ad_rv_max_id_h1\":\"rvh1\",\"ad_rv_max_id_h2\":\"rvh2\",\"ad_rv_max_id_m1\":\"rvm1\","
                + "\"ad_rv_max_h1_request_interval\":[1],\"ad_rv_max_h2_request_interval\":[1],\"ad_rv_lock_algo\":true,"
                + "\"ad_rv_h1_lock_h1_fail_threshold\":1,\"ad_rv_h1_lock_h2_fail_threshold\":1}}}}");
        assertTrue(manager.isAdReady(DGAdType.Interstitial, null, null));
        assertTrue(manager.isAdReady(DGAdType.RewardedVideo, null, null));
        assertTrue(events.contains("loaded:RewardedVideo:rvm1"));

        // h1 and h2 both failed once: the H2 lock holds h1 back, while h2 keeps being retried.
        idle(5);
        // Over five seconds of retries at the configured 1 s interval, rvh1 fails exactly once,
        // while rvh2 fails more than once.
        assertEquals(1, events.stream().filter("failed:rvh1"::equals).count());
        assertTrue(events.stream().filter("failed:rvh2"::equals).count() > 1);
        // The lock state is saved in shared preferences under a key per ad type, and the saved
        // JSON must hold "locked":true.
        String saved = DGAdSharedPreferences.INSTANCE.getString(activity, "max_algo_01_lock_state_RewardedVideo", "");
        assertTrue(saved, saved.contains("\"locked\":true"));

        events.clear();
        // With the higher tiers failing, the rewarded ad shown comes from rvm1.
        manager.showAd("t3", null, DGAdType.RewardedVideo);
        idle(1);
        assertEquals(List.of("displayed:RewardedVideo:rvm1:t3", "rewarded:rvm1:coins:1", "hidden:RewardedVideo:rvm1:t3"),
                events.subList(0, 3));
    }

    @Test
    public void aRotatedBannerReportsTheGamesTokenFromTheAppsStart() throws Exception {
        AppLovinSdk.NO_FILL_AD_UNIT_IDS.add("bnA");
        // The MAX config reaches this path through the debug settings key, since the activity
        // below starts the stack with no config argument; bnA never fills and bnB is next.
        DataTransferStation.INSTANCE.getDebugSettings().put("debug_griffin_max_global_config", "{\"globalConfig\":{},\"mediation_Max\":{"
                + legacy("banner", "{\"unit_id\":[\"bnA\",\"bnB\"],\"request_inside_interval\":\"1\"}") + "}}");
        // Cleared so the scan below sees only this test's messages.
        UnityPlayer.clearMessages();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Requested with the token game-banner, which every bnB message must carry even though the
        // first attempt is on bnA.
        DGAdMediationManager.INSTANCE.showAd("game-banner", DGAdType.Banner, null);
        // Polls for up to 30 s of real time, idling one simulated second per round, until a bnB
        // banner is displayed; one more idle after the loop runs what the display posted.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline && events.stream().noneMatch(e -> e.startsWith("displayed:Banner:bnB"))) {
            idle(1);
            Thread.sleep(20);
        }
        idle(1);
        // bnA had no fill, the placement rotated to bnB: what it shows and earns is the game's banner
        assertTrue(events.toString(), events.contains("failed:bnA") && events.contains("displayed:Banner:bnB:game-banner"));
        List<String> banner = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            // Keeps banner-shown messages and any message naming bnB as its adUnitId; all must
            // carry the game's token and one must be a revenue message.
            if (m.method.equals("onBannerShown") || m.message.contains("\"adUnitId\":\"bnB\"")) banner.add(m.method + " " + m.message);
        }
        assertTrue(banner.toString(), banner.stream().anyMatch(m -> m.startsWith("onAdRevenuePaid")));
        assertTrue(banner.toString(), !banner.isEmpty() && banner.stream().allMatch(m -> m.contains("\"token\":\"game-banner\"")));
        // Leaves the shared DGAdMediationManager with its banner hidden and paused.
        DGAdMediationManager.INSTANCE.hideBanner();
        DGAdMediationManager.INSTANCE.onPause();
    }

    /**
     * Depth-first search of the view tree that returns the first MaxAdView met, or null if there
     * is none.
     */
    static MaxAdView findAdView(View view) {
        if (view instanceof MaxAdView) return (MaxAdView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                MaxAdView found = findAdView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Turns each checked callback into a colon-joined string in the shared events list, such as
     * "displayed:Interstitial:fs1:t1"; callbacks no test checks stay empty.
     */
    static class Recorder implements DGAdManagerListener {
        private static String id(DGAdInfo info) {
            return info.getAdType() + ":" + info.getUnitId();
        }

        @Override public void onSdkInitStart(String name) {}
        @Override public void onSdkInitComplete(String name) { events.add("init:" + name); }
        @Override public void onAdStartLoad(DGAdType type, String mediation) {}
        /**
         * Only interstitials go into lastLoaded, which the first test reads for the network name.
         */
        @Override public void onAdLoaded(DGAdInfo info) { events.add("loaded:" + id(info)); if (info.getAdType() == DGAdType.Interstitial) lastLoaded = info; }
        @Override public void onAdLoadFailed(String unitId, String error) { events.add("failed:" + unitId); }
        @Override public void onAdDisplayed(DGAdInfo info) { events.add("displayed:" + id(info) + ":" + info.getToken()); }
        @Override public void onAdDisplayFailed(DGAdInfo info) { events.add("displayFailed:" + id(info)); }
        @Override public void onAdHidden(DGAdInfo info) { events.add("hidden:" + id(info) + ":" + info.getToken()); }
        @Override public void onAdClicked(DGAdInfo info) {}
        @Override public void onUserRewarded(DGAdInfo info, DGAdReward reward) {
            events.add("rewarded:" + info.getUnitId() + ":" + reward.getLabel() + ":" + reward.getAmount());
        }
        @Override public void onRewardedVideoStarted(DGAdInfo info) {}
        @Override public void onRewardedVideoCompleted(DGAdInfo info) {}
        @Override public void onBidResponse(DGAdInfo info) {}
        @Override public void onBidResponseFailure(DGAdInfo info) {}
    }
}
