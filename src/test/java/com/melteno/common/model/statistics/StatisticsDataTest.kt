/*
 * Checks that StatisticsData comes back equal, maps included, after toBundle and fromBundle.
 */
package com.melteno.common.model.statistics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsDataTest {
    @Test
    fun bundleRoundTripKeepsTheMaps() {
        // Sixteen positional values, then the three map fields by name.
        val data = StatisticsData(
            3, 1.5, 40, 2, 6, 1, 4, 2, 2, 1, 3, 2, 1, 0, 0.0, 7,
            averageDayRank = mapOf(1 to 5, 2 to 9), ltvByDay = mapOf(1 to 0.5, 2 to 1.0),
            extraEvents = mapOf("open_shop" to 3)
        )
        assertEquals(data, StatisticsData.fromBundle(data.toBundle()))
    }
}
