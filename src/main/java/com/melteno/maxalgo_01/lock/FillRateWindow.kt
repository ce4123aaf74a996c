/*
 * Holds an immutable, bounded window of recent request results and derives a fill rate from it.
 * Each append returns a new window. hasEnoughSamples tells whether the window is full enough to
 * judge. Both limits are re-read on every access, with defaults 10 and 20.
 */
package com.melteno.maxalgo_01.lock

import com.melteno.googlead.common.utils.fetchIntValue
import com.melteno.maxalgo_01.model.RequestResult

data class FillRateWindow(
    val results: List<RequestResult> = emptyList(),
) {
    fun append(result: RequestResult): FillRateWindow {
        // Keeps only the newest MAX_REQUEST_COUNT entries: with a max of 20, the 21st append drops
        // the oldest, and a lowered max trims on the next append.
        return copy(results = (results + result).takeLast(MAX_REQUEST_COUNT))
    }

    fun hasEnoughSamples(): Boolean = results.size >= MIN_REQUEST_COUNT

    fun fillRate(): Double {
        if (results.isEmpty()) {
            return 0.0
        }
        // Example: 7 FILLED out of 10 results gives 0.7.
        return results.count { it == RequestResult.FILLED }.toDouble() / results.size
    }

    companion object {
        private const val DEBUG_MIN_REQUEST_COUNT_KEY = "debug_max_algo_01_min_request_count"
        private const val DEBUG_MAX_REQUEST_COUNT_KEY = "debug_max_algo_01_max_request_count"
        private const val DEFAULT_MIN_REQUEST_COUNT: Int = 10
        private const val DEFAULT_MAX_REQUEST_COUNT: Int = 20

        val MIN_REQUEST_COUNT: Int
            get() = fetchIntValue(DEBUG_MIN_REQUEST_COUNT_KEY, DEFAULT_MIN_REQUEST_COUNT)
                .takeIf { it > 0 }
                ?: DEFAULT_MIN_REQUEST_COUNT

        // Never smaller than the minimum sample count.
        val MAX_REQUEST_COUNT: Int
            get() = fetchIntValue(DEBUG_MAX_REQUEST_COUNT_KEY, DEFAULT_MAX_REQUEST_COUNT)
                .takeIf { it > 0 }
                ?.coerceAtLeast(MIN_REQUEST_COUNT)
                ?: DEFAULT_MAX_REQUEST_COUNT.coerceAtLeast(MIN_REQUEST_COUNT)
    }
}
