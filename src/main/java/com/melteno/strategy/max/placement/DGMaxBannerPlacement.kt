/*
 * Manages a group of banner ad units built from one config, with one banner object per main unit
 * id, and forwards hide, position, pause and resume calls to the unit that fetchCursor picked
 * last. The placement is the listener of every banner it creates, so load results come back here.
 * A failure schedules a delayed load of the next unit in round-robin order, unless a load has
 * already succeeded or there is only one unit. The delay uses the in-group intervals while a round
 * is still in progress, and a retry interval once the last unit in the list has failed.
 */
package com.melteno.strategy.max.placement

import android.app.Activity

import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.max.parse.MaxBannerParse
import com.melteno.strategy.max.strategy.DGMaxBanner

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class DGMaxBannerPlacement(
    activity: Activity,
    private val maxBannerConfig: MaxBannerParse
) : DGMaxPlacement(), DGMaxListener {
    /**
     * Index that the next fetchCursor call will hand out; it can equal the list size, and the next
     * fetch then wraps it to 0.
     */
    private var cursor: Int = 0
    /**
     * Unit last returned by fetchCursor; hide, position, pause and resume all act on this one.
     */
    private var currentIndex = 0
    /**
     * Set by the first successful load and never cleared in this class, so after any success,
     * failures stop scheduling further loads.
     */
    private var isLoadSuccess = false
    private val dgMaxBannerList by lazy {
        ArrayList<DGMaxBanner>()
    }

    companion object {
        private const val TAG = "DGMaxBannerPlacement"
    }

    /**
     * Counts retry-interval delays handed out; it is never reset here, so later rounds keep using
     * the last configured interval.
     */
    private var retryAttempt = 0
    private var isSingle = false

    init {
        val mainUnitIdList = maxBannerConfig.unitId
        val amazonUnitIdList = maxBannerConfig.amazonUnitId
        val amazonPadUnitIdList = maxBannerConfig.amazonPadUnitId

        // Decided before the loop so every banner receives the same flag.
        if (mainUnitIdList.size == 1) {
            isSingle = true
        }

        for (index in mainUnitIdList.indices) {
            val unitId = mainUnitIdList[index]
            // The Amazon id lists may be shorter than the main list; missing positions become null
            // instead of throwing.
            val amazonUnitId = if (index < amazonUnitIdList.size) {
                amazonUnitIdList[index]
            } else {
                null
            }
            val amazonPadUnitId = if (index < amazonPadUnitIdList.size) {
                amazonPadUnitIdList[index]
            } else {
                null
            }

            val requestStartDelayArr = maxBannerConfig.requestStartDelay
            // Units without their own start delay reuse the first one, so requestStartDelay needs
            // at least one entry or construction throws.
            val requestStartDelay = if (index < requestStartDelayArr.size) {
                requestStartDelayArr[index]
            } else {
                requestStartDelayArr[0]
            }

            dgMaxBannerList.add(
                DGMaxBanner(
                    activity,
                    unitId,
                    amazonPadUnitId,
                    amazonUnitId,
                    requestStartDelay,
                    maxBannerConfig.admobPlatformPrices,
                    isSingle,
                    this
                )
            )
        }
    }

    override fun loadAd() {
    }

    override fun hideBanner() {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].hideBanner()
        }
    }

    override fun setBannerPosition(isTop: Boolean) {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].setBannerPosition(isTop)
        }
    }

    override fun show(
        token: String,
        adPlatform: Long?,
        transactionId: String?
    ) {
        // Showing advances the cursor and currentIndex, so repeated shows rotate through the
        // units.
        dgMaxBannerList[fetchCursor()].showAd(token, adPlatform)
        // Every banner is flagged, not just the one displayed.
        for (dgMaxBanner in dgMaxBannerList) {
            dgMaxBanner.isShown = true
        }
    }

    override fun pause() {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].pause()
        }
    }

    override fun resume() {
        if (dgMaxBannerList.isNotEmpty()) {
            dgMaxBannerList[currentIndex].resume()
        }
    }

    override fun disableAd() {
        for (maxBanner in dgMaxBannerList) {
            maxBanner.disableAd()
        }
    }

    /**
     * Round robin over the list: with three units, calls return 0, 1, 2, then the cursor (now 3)
     * wraps and the next call returns 0 and leaves cursor at 1.
     */
    private fun fetchCursor(): Int {
        val ret = if (cursor < dgMaxBannerList.size) {
            cursor
        } else {
            cursor = 0
            0
        }
        currentIndex = cursor
        cursor++
        DGAdLog.d(TAG, "Max banner 当前游标:$ret")
        return ret
    }

    // 游标未走完一轮时用组内间隔, 否则按重试次数取重试间隔
    private fun fetchDelayMillis(): Long {
        if (cursor < dgMaxBannerList.size) {
            val requestInsideIntervalArr = maxBannerConfig.requestInsideInterval
            // With requestInsideInterval [2, 4], cursor 1 reads index 0 (2 s) and cursor 2 reads
            // index 1 (4 s); a list shorter than the cursor falls back to its last entry.
            val time = if (requestInsideIntervalArr.size < cursor) {
                requestInsideIntervalArr[requestInsideIntervalArr.size - 1]
            } else {
                requestInsideIntervalArr[(cursor - 1).coerceAtLeast(0)]
            }
            DGAdLog.d(TAG, "失败延迟时间:${time}")
            return TimeUnit.SECONDS.toMillis(time.toLong())
        } else {
            retryAttempt++
            val retryIntervalList =
                if (maxBannerConfig.requestInterval.isEmpty()) ArrayList<Int>() else maxBannerConfig.requestInterval[0]
            val time = if (retryIntervalList.isNotEmpty()) {
                // With requestInterval[0] = [5, 10, 30], attempts 1 to 4 give 5, 10, 30 and 30 s;
                // no configured list gives 5 s.
                val retryAttemptIndex = (retryAttempt - 1).coerceAtMost(retryIntervalList.size - 1)
                TimeUnit.SECONDS.toMillis(retryIntervalList[retryAttemptIndex].toLong())
            } else {
                TimeUnit.SECONDS.toMillis(5)
            }
            DGAdLog.d(TAG, "失败延迟时间:${time}")
            return time
        }
    }

    override fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>) {
        runCatching {
            // Only records success; no further load is scheduled from here.
            isLoadSuccess = true
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun onAdLoadFailed(strategy: BaseStrategy<*>) {
        runCatching {
            if (!isLoadSuccess && !isSingle) {
                // The delay argument is evaluated now, using the cursor of the unit that just
                // failed, while fetchCursor inside the lambda runs only when the timer fires and
                // picks the next unit then.
                DGAdHandler.postInMain({
                    dgMaxBannerList[fetchCursor()].load(false)
                }, fetchDelayMillis())
            }
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun onAdDisplayed() {
    }

    override fun onAdClicked() {
    }

    override fun onAdDisplayFailed(strategy: BaseStrategy<*>) {
    }

    override fun onAdHidden(strategy: BaseStrategy<*>) {

    }
}
