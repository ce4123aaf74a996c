/*
 * Drives ToolKit's statistics core in a Robolectric sandbox and checks which events reach a
 * listener and what statistics are stored. Every test goes through start, which initialises
 * ToolKit and attaches a listener that appends delivered events to the shared reported list. By
 * default start also waits until the EventRepository from the Koin context yields an event config.
 * Assertions poll reported through waitFor and read stored values through statistics(), which
 * takes the first emission of the statistics flow. One test serves the event config from a local
 * HTTP server through ToolKit.eventConfigUrl.
 */
package com.melteno.domain.sdk

import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.Event
import com.melteno.common.model.event.EventListener
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import com.melteno.domain.RestartedApp
import com.melteno.domain.waitFor
import com.melteno.helper.ToolKitHelper
import com.melteno.statistics.di.ToolKitKoinContext
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToolKitTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write, so the listener can append while the test thread maps or filters the list
     * without a ConcurrentModificationException.
     */
    private val reported = CopyOnWriteArrayList<Event>()

    private fun start(application: android.app.Application, waitForConfig: Boolean = true) {
        // The app's own start (ToolKitHelper.init, in the sandbox's first test only: its flag is static)
        // already matches for this Application; a second collector would take a share of its events.
        val startedByApp = runCatching { ToolKitKoinContext.koin.get<android.app.Application>() }.getOrNull() === application
        ToolKit.init(application, ToolKitConfig("US", false, false, System.currentTimeMillis()))
        val listener = object : EventListener {
            override fun onSuccess(list: List<Event>, data: StatisticsData) {
                reported += list
            }

            // Rethrowing makes an error reported by the SDK surface as an exception instead of
            // being dropped.
            override fun onError(throwable: Throwable) = throw throwable
        }
        if (startedByApp) ToolKitHelper.addEventListener(listener) else ToolKit.start(listener)
        // Polls for up to ten seconds until the first config emission is non-null, so statistics
        // recorded next are matched against a loaded config.
        if (waitForConfig) waitFor("the shipped event config") {
            runBlocking { ToolKitKoinContext.koin.get<EventRepository>().getEventConfig().first() } != null
        }
    }

    private fun statistics() = runBlocking { ToolKit.statisticsCore.getStatisticsData().first() }

    private fun names() = reported.map { it.name }

    @Test
    fun statisticsMeetingShippedRulesReportTheirEventsOnce() {
        start(app)
        val core = ToolKit.statisticsCore
        core.setVictoryCount(5)
        repeat(3) { core.recordAdViewed(AdType.INTERSTITIAL, AdLevel.HIGH) }
        core.recordAdViewed(AdType.BANNER, AdLevel.HIGH)
        core.recordAdClicked(AdType.REWARDED, AdLevel.LOW)
        core.updateRevenue(0.02)
        waitFor("events") { names().containsAll(listOf("pz_victory_5", "pz_ad_view_3", "pz_ad_click_1", "pz_ltv_001")) }
        core.setPlayerLevel(9)
        val data = statistics()
        // Of the four views, the banner is left out of adCountNoBanner (3), and the LOW rewarded
        // click is the 1 in adClicksNoBanner. The three HIGH interstitial views give 3 in each
        // interstitial count except intermediateInterstitialRewardedAdCount, which stays 0.
        assertEquals(listOf(5, 3, 1, 3, 3, 3, 0, 9), with(data) {
            listOf(victoryCount, adCountNoBanner, adClicksNoBanner, advancedInterstitialRewardedAdCount,
                anyInterstitialAdCount, mixedInterstitialAdCount, intermediateInterstitialRewardedAdCount, playerLevel)
        })
        assertEquals(0.02, data.ltv, 1e-9)
        assertEquals(1, names().count { it == "pz_ad_view_3" })
        assertFalse(names().contains("pz_level_10"))
    }

    @Test
    fun repeatedEventNeedsTheCountAgainAndStopsAtItsRepeat() {
        start(app)
        val core = ToolKit.statisticsCore
        repeat(5) { core.recordAdViewed(AdType.REWARDED, AdLevel.LOW) }
        waitFor("first report") { names().contains("pz_ad_view_3") }
        // Gives a second, unwanted pz_ad_view_3 time to arrive before asserting there is only one
        // after five views.
        Thread.sleep(200)
        assertEquals(1, names().count { it == "pz_ad_view_3" })
        repeat(7) { core.recordAdViewed(AdType.REWARDED, AdLevel.LOW) }
        waitFor("third report") { names().count { it == "pz_ad_view_3" } == 3 }
        // Twelve views in all yield exactly three reports, and sentCount numbers them 1, 2, 3 in
        // delivery order.
        assertEquals(listOf(1, 2, 3), reported.filter { it.name == "pz_ad_view_3" }.map { it.sentCount })
        assertEquals(12, statistics().rewardAdCount)
    }

    @Test
    fun eventConfigIsFetchedFromTheConfiguredServerAndMatchesEarlierStatistics() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/aems/${app.packageName}.v3.json") { exchange ->
            Thread.sleep(300)
            val body = """[{"event": "pz_remote_victory", "platform": "firebase", "yx": 1}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            ToolKit.eventConfigUrl = "http://127.0.0.1:${server.address.port}/aems/"
            start(app, waitForConfig = false)
            ToolKit.statisticsCore.setVictoryCount(5)
            waitFor("the remote event") { names().contains("pz_remote_victory") }
            Thread.sleep(200)
            // The served list holds only pz_remote_victory, so pz_victory_5, which the shipped
            // config sends after five victories, must not appear.
            assertFalse(names().contains("pz_victory_5"))
        } finally {
            // Cleared in finally, so later tests in the sandbox do not fetch from this server
            // after it stops.
            ToolKit.eventConfigUrl = ""
            server.stop(0)
        }
    }

    @Test
    fun statisticsAndSentEventsSurviveARestart() {
        start(app)
        ToolKit.statisticsCore.setVictoryCount(6)
        ToolKit.statisticsCore.updateRevenue(0.5)
        waitFor("events") { names().containsAll(listOf("pz_victory_5", "pz_ltv_001")) }
        reported.clear()

        // A new Application wrapper takes the ToolKit.start path; counts, revenue and the
        // already-sent pz_victory_5 must carry over.
        start(RestartedApp(app))
        ToolKit.statisticsCore.setPlayerLevel(2)
        val data = statistics()
        // three opens: the app's own start (ToolKitHelper.init), the test's start and the restart
        assertEquals(listOf(6, 3, 2), listOf(data.victoryCount, data.appOpenFrequency, data.playerLevel))
        assertEquals(0.5, data.ltv, 1e-9)
        Thread.sleep(200)
        assertFalse(reported.toString(), names().contains("pz_victory_5"))
    }
}
