/*
 * Checks that ad revenue, level changes, purchases, app lifecycle and anti-fraud counts reach
 * AppsFlyer, Firebase Analytics and Adjust, with remote config scaling revenue. AdjustServer is
 * started once per class so the tests can read Adjust's requests back from it. startSdks resumes
 * Adjust and sets AppsFlyer up as the app would, and each test then reads the logged events of
 * AppsFlyerLib and FirebaseAnalytics. After each test, endApp drops the UnityAppsFlyer impl and
 * records how many AppsFlyer events exist. The top-level waitFor is the polling helper that these
 * tests and TeManagerTest use.
 */
package com.melteno.engage.growth

import android.os.Looper
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.melteno.appsflyer.DGAFSetting
import com.melteno.appsflyer.DGAppsFlyer
import com.melteno.appsflyer.UnityAppsFlyerImpl
import com.melteno.billing.IUnityPurchase
import com.melteno.billing.IUnitySkuDetails
import com.melteno.billing.UnityIap
import com.melteno.billing.UnitySkuType
import com.melteno.common.UserPrefs
import com.melteno.engage.growth.antifraud.AntiFraudGameListener
import com.melteno.engage.growth.antifraud.AntiFraudState
import com.melteno.engage.growth.antifraud.GrowthAntiFraud
import com.ixnotia.android.unity.UnityPlayerActivity
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import com.zenbevio.melteno.AdjustServer
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The condition is evaluated before each deadline check, so one that is already true returns at
 * once. Otherwise each round runs the main looper's pending tasks and sleeps 20 ms, and after ten
 * seconds check throws IllegalStateException naming what was awaited.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class GrowthTest {
    private val app = RuntimeEnvironment.getApplication()

    companion object {
        // Companion state outlives a test instance, so the count written by endApp is still there
        // when the next test in the sandbox runs; it is 0 until endApp has run once.
        private var eventsBefore = 0

        /** Before the app starts: Adjust's base URL points at a local server. */
        @JvmStatic
        @BeforeClass
        fun startAdjustServer() {
            AdjustServer.start()
        }
    }

    /** The app has started (Growth.init ran, Adjust started); Adjust resumed as by the game activity, AppsFlyer as the app sets it up. */
    private fun startSdks() {
        Adjust.onResume()
        val af = DGAppsFlyer.shared()
        af.setEnable(true)
        af.init(app, DGAFSetting("af-dev-key-placeholder", false))
        // Set again here because endApp clears the impl after every test.
        UnityAppsFlyer.setImpl(UnityAppsFlyerImpl())
        af.consentDMANoGDPR()
        UnityAppsFlyer.setCustomerUserId("user-1")
        // Runs any tasks these calls posted to the main looper, so their effects are in place
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * One string of every logged AppsFlyer event, for substring checks; tests that need a single
     * event filter loggedEvents directly.
     */
    private fun afEvents() = AppsFlyerLib.getInstance().loggedEvents.toString()

    @Test
    fun paidAdReachesAdjustAppsFlyerAndFirebaseScaledByTheRemoteConfig() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves the remote config. dr_ad_revenue_us halves US ad revenue, and dr_iaa_revenue,
        // itself a JSON string, sets a factor of 2 under GoogleAdWords_int for us; the assertions
        // below show both factors.
        server.createContext("/projconfig9/${app.packageName}/app.json") { ex ->
            val body = """{"game_function_setting":{"dr_ad_revenue_us":0.5,"dr_iaa_revenue":"{\"GoogleAdWords_int\":{\"us\":2}}"}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            startSdks()
            UnitySta.setCountryCode("US")
            GrowthConfig.setAttributionChannel("googleadwords_int")
            GrowthConfig.setRemoteConfigUrlTemplate("http://127.0.0.1:${server.address.port}/projconfig9/%s/app.json")
            // Dropping the current provider and building the default one again makes config load
            // from the template just set, with %s filled by the package name as the served path
            // expects.
            GrowthConfig.setConfigProvider(null)
            GrowthConfig.setupDefaultProviderIfNeeded()
            // The default 1f is returned until the served 0.5 is loaded, so this waits for the
            // fetch itself.
            waitFor("the remote config") { GrowthConfig.getFloatConfig("dr_ad_revenue_us", 1f) == 0.5f }

            DGAdHandler.adRevenueListener.onAdRevenuePaid(DGAdInfo(platform = DGAdPlatform.Admob, adType = DGAdType.Interstitial,
                ecpm = 40.0, revenue = 0.04, currency = "USD", unitId = "unit-1", networkUnitId = "net-1", adMedian = DGAdMedian.Max))

            val events = afEvents()
            assertTrue(events, events.contains("revenue=0.02"))            // ad revenue 0.04 x 0.5
            // The last af_iaa_revenue event is the one this impression produced, carrying the ad's
            // currency, network, mediation, unit ids and type.
            val iaa = AppsFlyerLib.getInstance().loggedEvents.last { it.startsWith("af_iaa_revenue") }
            assertTrue(iaa, listOf("af_currency=USD", "af_adrev_network_name=Admob", "median_name=Max", "ad_unit=unit-1",
                "ad_network_unit_id=net-1", "ad_type=Interstitial").all { iaa.contains(it) })
            assertTrue(events, events.matches(Regex(".*iaa_revenue \\{[^}]*af_revenue=0.08.*", RegexOption.DOT_MATCHES_ALL)))  // 0.04 x 2
            // GlobalTrack, started with the app, sends its own Total_Ads_Revenue_001 without a mediation
            val firebase = FirebaseAnalytics.getInstance(app).loggedEvents.filter { it.getString("event_name") == "Total_Ads_Revenue_001" && it.containsKey("ad_mediation") }
            assertEquals(0.02, firebase.last().getDouble("value"), 1e-6)   // eCPM 40 x 0.5 / 1000
            assertEquals("Max", firebase.last().getString("ad_mediation"))
            // Adjust gets the impression's revenue, eCPM 40 x 0.5 / 1000, and iaa_revenue 0.04 x 2.
            val adRevenue = AdjustServer.waitFor("/ad_revenue", "revenue=0.02")
            assertTrue(adRevenue, AdjustServer.anyHas(adRevenue, "revenue=0.02", "currency=USD", "ad_revenue_unit=unit-1"))
            val adjustEvents = AdjustServer.waitFor("/event", "event_token=evadrv")
            assertTrue(adjustEvents, AdjustServer.anyHas(adjustEvents, "event_token=evadrv", "revenue=0.02000"))
            assertTrue(adjustEvents, AdjustServer.anyHas(adjustEvents, "event_token=eviaar", "revenue=0.08000"))

            // The game shows the shipped config's in-house AdMob rewarded video (eCPM 12.0 in the config); the
            // impression pays 0.023, so its eCPM is 23.0 and Adjust gets 0.0115 for it, as AppsFlyer does.
            Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
            // Up to 60 rounds, each advancing the main looper by 500 ms of shadow time, for the
            // rewarded video to load; the loop leaves early once the ad is ready.
            for (i in 0 until 60) {
                if (DGAdMediationManager.isAdReady(DGAdType.RewardedVideo, null, null)) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(20)
            }
            DGAdMediationManager.showAd("tok-rv", DGAdType.RewardedVideo, null)
            waitFor("the paid impression") { UnityPlayer.getMessages().any { it.method == "onAdRevenuePaid" } }
            val paid = JSONObject(UnityPlayer.getMessages().last { it.method == "onAdRevenuePaid" }.message)
            assertEquals(listOf("admob_rv_1", "23.0", "0.023"), listOf("adUnitId", "ecpm", "revenue").map { paid.getString(it) })
            assertTrue(afEvents(), afEvents().contains("revenue=0.0115"))
            val inHouseRevenue = AdjustServer.waitFor("/ad_revenue", "revenue=0.0115")
            assertTrue(inHouseRevenue, AdjustServer.anyHas(inHouseRevenue, "revenue=0.0115", "ad_revenue_unit=admob_rv_1"))
            DGAdMediationManager.onPause()
        } finally {
            server.stop(0)
        }
    }

    /** The next test's app starts as a new process does: AppsFlyer has no impl until the app sets one. */
    @After
    fun endApp() {
        UnityAppsFlyer.setImpl(null)
        // Counting after each test lets appOpen1ReachesAppsFlyerAtTheFirstStart skip every event
        // logged before it began.
        eventsBefore = AppsFlyerLib.getInstance().loggedEvents.size
    }

    @Test
    fun appOpen1ReachesAppsFlyerAtTheFirstStart() {
        // The app's start set AppsFlyer up before Growth, whose first open logs app_open1.
        val sinceStart = AppsFlyerLib.getInstance().loggedEvents.drop(eventsBefore)
        assertTrue(sinceStart.toString(), sinceStart.any { it.startsWith("app_open1 {") })
    }

    @Test
    fun levelPurchaseAndDailyEventsReachAdjustAndAppsFlyer() {
        startSdks()
        UnityGame.onGameLevelDidChange(7)
        // The trailing comma pins the level to 7, so a level of 70 would not match.
        assertTrue(afEvents(), afEvents().contains("dr_level {level_complete=7,"))

        // A null order id is reported (nothing to deduplicate by); an order id only once, and not
        // mistaken for a longer one already stored.
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase("GPA.12"), details)
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase("GPA.1"), details)
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase("GPA.1"), details)
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase(null), details)
        // 1_990_000 micros is 1.99 and the quantity is 2, so each reported purchase carries
        // af_revenue=3.98.
        val iap = AppsFlyerLib.getInstance().loggedEvents.filter { it.startsWith("revenue_iap") && it.contains("af_revenue=3.98") }
        assertEquals(iap.toString(), 1, iap.count { it.contains("orderId=GPA.12,") })
        // The trailing comma keeps GPA.12 from also matching GPA.1; of the two GPA.1 purchases,
        // exactly one is reported.
        assertEquals(iap.toString(), 1, iap.count { it.contains("orderId=GPA.1,") })
        // The purchase with a null order id is logged without an orderId entry.
        assertTrue(iap.toString(), iap.any { !it.contains("orderId") })
        val adjustEvents = AdjustServer.waitFor("/event", "event_token=eviapr")
        assertTrue(adjustEvents, adjustEvents.contains("event_token=evdrlv") && adjustEvents.contains("event_token=eviapr"))

        // The app coming to the foreground sends daily_open once a day and login_day<N>; going to
        // the background sends the foreground time (feat_session).
        val before = afEvents().split("daily_open").size
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        game.pause().stop()
        game.start().resume()
        // Pausing and stopping, then starting and resuming, is one return to the foreground and
        // adds exactly one daily_open.
        assertEquals(before + 1, afEvents().split("daily_open").size)
        assertEquals(UnitySta.getAppTotalDays(), UserPrefs.getIntegerForKey("GrowthSdk-Applogin_day", 0))
        assertTrue(afEvents(), afEvents().contains("feat_session {"))
    }

    private val details = object : IUnitySkuDetails {
        override fun getOriginalJson() = "{}"
        override fun getSku() = "coins_100"
        override fun getSkuType() = UnitySkuType.InApp
        override fun getPrice() = "$1.99"
        override fun getTitle() = ""
        override fun getDescription() = ""
        override fun getIconUrl() = ""
        // 1_990_000 micros is the $1.99 shown by getPrice.
        override fun getPriceAmountMicros() = 1_990_000L
        override fun getPriceCurrencyCode() = "USD"
    }

    private fun purchase(orderId: String?) = object : IUnityPurchase {
        override fun getOriginalJson() = "{}"
        override fun getSku() = "coins_100"
        override fun getOrderId() = orderId
        // A quantity of 2 doubles the 1.99 price in the revenue checks.
        override fun getQuantity() = 2
        override fun isTestOrder() = false
    }

    @Test
    fun antiFraudCountsGameStartsAndFinishesPerDayAndFlushesFinishedDays() {
        startSdks()
        // This install's first start ran Growth.init, so the module is on.
        assertEquals(true, AntiFraudState.isModuleEnabled())
        // Used for the level start after the date shift; that start alone has to flush the
        // finished days.
        val game = AntiFraudGameListener()
        UnityGame.onLevelStart(1); UnityGame.onLevelComplete(1)
        UnityGame.onLevelStart(2); UnityGame.onLevelFail(2)
        UnityGame.onLevelStart(3); UnityGame.onLevelExit(3)
        assertTrue(AntiFraudState.getStartCount(0) >= 3)
        // Complete and fail count as finishes and exit does not, so three starts give 3 * 2 / 3 =
        // 2 finishes in integer division.
        assertEquals(AntiFraudState.getStartCount(0) * 2 / 3, AntiFraudState.getFinishCount(0))
        assertTrue(afEvents().contains("feat_game_start"))
        assertTrue(afEvents().contains("feat_game_finish"))
        fun rates() = AppsFlyerLib.getInstance().loggedEvents.filter { it.startsWith("feat_game_finish_rate") }
        val before = rates().size

        // Two days later, days 0 and 1 are flushed once, day 0 with its counts.
        UserPrefs.setDoubleForKey("device_activate_time", System.currentTimeMillis() - 2 * 86_400_000.0)
        game.onLevelStart(4)
        assertEquals(1, AntiFraudState.getLastReportedInstallDay())
        assertEquals(before + 2, rates().size)
        // The first new rate is day 0's: 2 finishes out of 3 starts, 0.6666.
        assertTrue(rates().toString(), rates()[before].contains("rate=0.6666"))
        // A second rollover check with no new day flushes nothing, so the count stays at before +
        // 2.
        GrowthAntiFraud.checkRollover()
        assertEquals(before + 2, rates().size)
    }
}
