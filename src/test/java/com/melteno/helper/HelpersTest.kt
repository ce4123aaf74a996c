/*
 * Tests that drive ToolKitHelper and TaichiHelper through game calls on UnityGame and ad callbacks
 * on DGAdHandler's listeners. They then check what reaches the helpers' registered listeners,
 * ToolKit's statistics and the Firebase Analytics log. Before each test, setUpFirebase clears both
 * helpers' started flag and starts AppContext and Firebase again. The helper's init then runs in
 * each test. Results are awaited with waitFor polls instead of single assertions, and listeners
 * collect into CopyOnWriteArrayLists.
 */
package com.melteno.helper

import com.cocos2d.melteno.template.UnityFirebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.melteno.analytics.firebase.AnalyticsFirebase
import com.melteno.analytics.firebase.FirebaseImpl
import com.melteno.common.AppConfig
import com.melteno.common.AppContext
import com.melteno.common.model.event.Event
import com.melteno.common.model.event.EventListener
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.domain.sdk.ToolKit
import com.melteno.domain.waitFor
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.statistics.di.ToolKitKoinContext
import com.zenbevio.melteno.UnityGame
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One interstitial with revenue 0.02 serves every ad callback, so the totals below can be
     * checked by hand: three paid callbacks give 3 × 0.02 = 0.06 of lifetime value.
     */
    private val interstitial = DGAdInfo(platform = DGAdPlatform.AppLovin, adMedian = DGAdMedian.Max, adType = DGAdType.Interstitial, adGrade = DGAdGrade.High, revenue = 0.02)

    // Firebase as the app's start sets it up; its stand-in records the events it is given.
    // The helpers start once per process; each test here is a new start of the app.
    @Before
    fun setUpFirebase() {
        // The flag is static, since set is called with a null receiver. Reflection needs the exact
        // private name sInitialized, and a rename would make getDeclaredField throw
        // NoSuchFieldException.
        listOf(ToolKitHelper::class.java, TaichiHelper::class.java).forEach {
            it.getDeclaredField("sInitialized").apply { isAccessible = true }.set(null, false)
        }
        AppContext.getInstance().onCreate(AppConfig(app, false, false, "com.ixnotia.android.unity.UnityPlayerActivity"))
        UnityFirebase.setImpl(FirebaseImpl())
        AnalyticsFirebase.getInstance().init()
    }

    /**
     * Names of all events logged to FirebaseAnalytics so far, in order, read from each bundle's
     * event_name key.
     */
    private fun firebaseEvents() = FirebaseAnalytics.getInstance(app).loggedEvents.map { it.getString("event_name") }

    @Test
    fun gameAndAdManagerEventsCountInToolKitAndMetEventsReachItsListeners() {
        val events = CopyOnWriteArrayList<String>()
        ToolKitHelper.addEventListener(object : EventListener {
            override fun onSuccess(list: List<Event>, data: StatisticsData) {
                events += list.map { it.name }
            }

            // Rethrows the reported error rather than leaving it unnoticed.
            override fun onError(throwable: Throwable) = throw throwable
        })
        ToolKitHelper.init(app, "US", System.currentTimeMillis())
        // The game and ad calls below are made only after ToolKit's EventRepository yields a
        // non-null first event config.
        waitFor("the shipped event config") {
            runBlocking { ToolKitKoinContext.koin.get<EventRepository>().getEventConfig().first() } != null
        }
        UnityGame.onGameLevelDidChange(5)
        UnityGame.onUserLevelDidChange(10)
        repeat(3) { DGAdHandler.adRevenueListener.onAdRevenuePaid(interstitial) }
        DGAdHandler.adManagerListener.onAdClicked(interstitial)
        UnityGame.onGameEvent("purchase", "{\"price\": 2}")
        // Each expected name carries a count that matches the calls above: three paid callbacks
        // give pz_ad_view_3, and one click gives pz_ad_click_1.
        waitFor("events") {
            events.containsAll(listOf("pz_victory_5", "pz_level_10", "pz_ad_view_3", "pz_ad_click_1", "pz_ltv_001"))
        }
        UnityGame.onGameEvent("open_shop", null)
        UnityGame.onGameEvent("open_shop", null)
        UnityGame.onGameEvent("purchase", "{\"price\": 5}")
        // Two open_shop calls give pz_shop_2.
        waitFor("game events") { events.containsAll(listOf("pz_shop_2", "pz_purchase_3")) }
        val data = runBlocking { ToolKit.statisticsCore.getStatisticsData().first() }
        // victoryCount follows the game level of 5 passed above, and playerLevel follows the user
        // level of 10.
        assertEquals(listOf(5, 10), listOf(data.victoryCount, data.playerLevel))
        // An earlier start's listeners also stay registered with UnityGame and the ad manager.
        assertTrue(data.adCountNoBanner >= 3 && data.adClicksNoBanner >= 1 && data.ltv >= 0.06)
        // Some of the ToolKit events must also appear in the Firebase log.
        waitFor("Firebase events") { firebaseEvents().containsAll(listOf("pz_victory_5", "pz_ad_click_1")) }
    }

    @Test
    fun paidAdRevenueReachesGlobalTrackAndItsEventsReachTaichiListeners() {
        val reported = CopyOnWriteArrayList<TaichiEventItem>()
        TaichiHelper.addEventListener(object : TaichiEventListener {
            override fun onSuccess(list: List<TaichiEventItem>) {
                reported += list
            }

            override fun onError(e: Throwable) = throw e
        })
        // One paid interstitial is enough here: the first event reported to the Taichi listener
        // must be Total_Ads_Revenue_001, valued at the ad's 0.02.
        TaichiHelper.init(app, "key", 1000)
        DGAdHandler.adRevenueListener.onAdRevenuePaid(interstitial)
        waitFor("the revenue event") { reported.isNotEmpty() }
        assertEquals("Total_Ads_Revenue_001", reported[0].event_name)
        assertEquals(0.02, reported[0].value, 1e-9)
        // last with a predicate throws NoSuchElementException if no such event was logged, which
        // also fails the test.
        val firebase = FirebaseAnalytics.getInstance(app).loggedEvents.last { it.getString("event_name") == "Total_Ads_Revenue_001" }
        assertEquals(0.02, firebase.getDouble("value"), 1e-9)
    }
}
