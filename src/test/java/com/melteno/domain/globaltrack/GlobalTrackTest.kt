/*
 * Checks that GlobalTrack reports revenue and play-time milestones through its
 * TaichiEventListener, whose items are collected into reported. start() attaches the listener and,
 * when given an application, initializes GlobalTrack over it again. RestartedApp makes that a new
 * start over copied files, so revenue gathered earlier carries across. reports() turns items into
 * name and value pairs in thousandths for exact comparison.
 */
package com.melteno.domain.globaltrack

import android.app.Application
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.domain.RestartedApp
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.domain.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalTrackTest {
    private val reported = CopyOnWriteArrayList<TaichiEventItem>()

    /** Without an application, GlobalTrack is the one the app's own start (TaichiHelper.init) set up. */
    private fun start(application: Application? = null) {
        GlobalTrack.setTaichiEventListener(object : TaichiEventListener {
            override fun onSuccess(list: List<TaichiEventItem>) {
                reported += list
            }

            override fun onError(e: Throwable) = throw e
        })
        if (application != null) GlobalTrack.init(application, GlobalTrackConfig("key"), 1000)
    }

    /**
     * Rounds value times 1000, so 0.012 compares as 12.
     */
    private fun reports() = reported.map { it.event_name to Math.round(it.value * 1000) }

    @Test
    fun revenueReachingEachBaseIsReportedOnceAndGatheredRevenueSurvivesARestart() {
        val app = RuntimeEnvironment.getApplication()
        start()
        // Two 0.006 increments make 0.012, reported once under Total_Ads_Revenue_001 with value
        // 12.
        GlobalTrack.taichiCore.updateRevenue(0.006)
        GlobalTrack.taichiCore.updateRevenue(0.006)
        waitFor("first report") { reported.isNotEmpty() }
        // The pause gives any extra report time to arrive before the check for a single one.
        Thread.sleep(200)
        assertEquals(listOf("Total_Ads_Revenue_001" to 12L), reports())

        start(RestartedApp(app))
        // 0.09 more is reported as a 0.09 Total_Ads_Revenue_001 item, and the gathered 0.012 +
        // 0.09 = 0.102 as Total_Ads_Revenue_010.
        GlobalTrack.taichiCore.updateRevenue(0.09)
        waitFor("second reports") { reported.size == 3 }
        assertEquals(listOf("Total_Ads_Revenue_001" to 12L, "Total_Ads_Revenue_001" to 90L, "Total_Ads_Revenue_010" to 102L), reports())
    }

    @Test
    fun playMinutesReachingScAReportOnce() {
        start()
        // 6, 5 and 20 minutes together give a single Play_Minutes_10 report with value 0.
        GlobalTrack.taichiCore.updateTime(6)
        GlobalTrack.taichiCore.updateTime(5)
        GlobalTrack.taichiCore.updateTime(20)
        waitFor("time report") { reported.isNotEmpty() }
        // Waits so that any second time report could arrive before the single-report check.
        Thread.sleep(200)
        assertEquals(listOf("Play_Minutes_10" to 0L), reports())
    }
}
