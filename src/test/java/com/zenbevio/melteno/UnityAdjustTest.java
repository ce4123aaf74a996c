/*
 * Robolectric tests of the Adjust facade against the local AdjustServer, which is started before
 * the app is created. They check that the app's first session carries the TA distinct id and the
 * app token, and that the server's fixed attribution reaches the game as an onDataDidChange
 * message. Level, IAP and ad revenue calls must arrive at /event and /ad_revenue with the expected
 * parameters, and attrToJson and isOrganic are checked on a hand-built attribution.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.AdjustAttribution;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.sdk.TA;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAdjustTest {

    /** Before the app starts: Adjust's base URL points at a local server. */
    @BeforeClass
    public static void startServer() throws Exception {
        AdjustServer.start();
    }

    @Test
    public void theAppStartsAdjustWhoseAttributionReachesTheGame() throws Exception {
        // The app started Adjust; the launcher activity's resume sends the first session.
        assertNotNull(UnityAdjust.getInstance().getImpl());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The returned text holds every /session request seen so far, so the contains checks pass
        // if any of them carries the distinct id and token.
        String session = AdjustServer.waitFor("/session", "ta_distinct_id");
        assertTrue(session, session.contains("\"ta_distinct_id\":\"" + TA.getDistinctId() + "\""));
        assertTrue(session, session.contains("app_token=placeholdr12"));

        // The server's attribution answer reaches the game.
        String message = "";
        // Polls for up to 30 s, pumping the main looper so the attribution callback can post its
        // message; on timeout message stays empty and the JSON parse below throws.
        for (long end = System.currentTimeMillis() + 30_000; message.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
                // Scans all messages each round, so the last attribution message wins.
                if ("onDataDidChange".equals(m.method) && m.message.contains("attribution")) message = m.message;
            }
        }
        JSONObject data = new JSONObject(message).getJSONObject("data");
        assertEquals("Test Network", data.getString("network"));
        assertEquals("spring", data.getString("campaign"));
        // adid-local-1 is the server's fixed answer, which shows the data came over the network
        // and not from a local default.
        assertEquals("adid-local-1", data.getString("adid"));
    }

    @Test
    public void eventsAndRevenueReachAdjust() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityAdjust.trackWithPartnerParameters(UnityAdjust.getEventTokenByName("dr_level"), new JSONObject().put("level_complete", "3"));
        UnityAdjust.onEventIapRevenue(1.99, "USD", "GPA.1");
        UnityAdjust.trackAdRevenue(true, "unit-1", "net-1", "AppLovin", 11.5, "USD");
        // Waits until the revenue event's token appears; the level event is posted first, and both
        // are checked in the same text.
        String events = AdjustServer.waitFor("/event", "eviapr");
        assertTrue(events, events.contains("event_token=evdrlv") && events.contains("\"level_complete\":\"3\""));
        // 1.99 goes out with five decimals, as revenue=1.99000, and all three parameters must sit
        // on the same request.
        assertTrue(events, AdjustServer.anyHas(events, "event_token=eviapr", "revenue=1.99000", "currency=USD"));
        // The 11.5 passed above is expected at the server as 0.0115, a thousand times smaller.
        String adRevenue = AdjustServer.waitFor("/ad_revenue", "revenue=0.0115");
        assertTrue(adRevenue, AdjustServer.anyHas(adRevenue, "source=applovin_max_sdk", "revenue=0.0115", "ad_revenue_network=AppLovin"));
    }

    @Test
    public void attributionToJsonAndOrganic() throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Google Ads";
        attribution.campaign = "spring";
        attribution.adid = "a1";
        JSONObject json = UnityAdjust.attrToJson(attribution);
        assertEquals("Google Ads", json.getString("network"));
        assertEquals("spring", json.getString("campaign"));
        assertEquals("a1", json.getString("adid"));
        assertFalse(UnityAdjust.isOrganic(attribution));
        // Only the network is changed, and setting it to "Organic" alone flips the result.
        attribution.network = "Organic";
        assertTrue(UnityAdjust.isOrganic(attribution));
    }
}
