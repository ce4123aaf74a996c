/*
 * Manages a group of interstitial ad units that load either in parallel, where every unit loads
 * and retries on its own, or serially, where one unit at a time is tried in round-robin order.
 * This placement is every unit's listener. A failed load schedules a delayed reload, and a hidden
 * or failed display reloads at once. In parallel mode the same unit reloads; in serial mode the
 * cursor moves on, and a successful load resets it to the first unit. Showing looks up the unit
 * whose transId matches the caller's transaction id. Loading can wait for a router signal before
 * it starts.
 */
package com.melteno.strategy.max.placement

import android.app.Activity
import android.util.ArrayMap

import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.strategy.max.parse.MaxInterstitialParse
import com.melteno.strategy.max.strategy.DGMaxInterstitial

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class DGMaxInterstitialPlacement(
    activity: Activity,
    private val maxInterstitialConfig: MaxInterstitialParse,
    private val isNeedWaitInHouse: Boolean
) : DGMaxPlacement(), DGMaxListener {

    private var cursor = 0
    private val dgMaxInterstitialList by lazy {
        ArrayList<DGMaxInterstitial>()
    }
    /**
     * Maps each strategy to the info from its most recent successful load; a later load of the
     * same strategy overwrites its entry.
     */
    private val cacheAdMap by lazy {
        ArrayMap<BaseStrategy<*>, DGAdInfo>()
    }
    private val isParallel by lazy {
        maxInterstitialConfig.isParallel
    }

    companion object {
        private const val TAG = "DGMaxInterstitialPlacement"
    }

    /**
     * One retry counter per unit in parallel mode and a single shared counter in serial mode;
     * these counters only grow.
     */
    private var retryAttemptArray: IntArray

    init {
        DGAdLog.d(TAG, "Max 插屏当前是否是并行: $isParallel")
        DebugDataStatistic.setIsInterParallel(isParallel)
        retryAttemptArray = if (isParallel) {
            IntArray(maxInterstitialConfig.unitId.size)
        } else {
            IntArray(1)
        }

        for (index in maxInterstitialConfig.unitId.indices) {
            val unitId = maxInterstitialConfig.unitId[index]
            // Video interstitials take their Amazon id from the video list, others from the
            // regular list; missing positions become null.
            val amazonUnitId = if (maxInterstitialConfig.isVideo) {
                if (index < maxInterstitialConfig.amazonVideoUnitId.size) {
                    maxInterstitialConfig.amazonVideoUnitId[index]
                } else {
                    null
                }
            } else {
                if (index < maxInterstitialConfig.amazonUnitId.size) {
                    maxInterstitialConfig.amazonUnitId[index]
                } else {
                    null
                }
            }

            val requestStartDelayArr = maxInterstitialConfig.requestStartDelay
            // Only parallel units get per-index start delays; in serial mode every unit uses the
            // first entry, which must exist.
            val requestStartDelay = if (index < requestStartDelayArr.size && isParallel) {
                requestStartDelayArr[index]
            } else {
                requestStartDelayArr[0]
            }
            val dgMaxInterstitial = DGMaxInterstitial(
                activity,
                unitId,
                amazonUnitId,
                maxInterstitialConfig.isVideo,
                requestStartDelay,
                maxInterstitialConfig.admobPlatformPrices,
                this
            )
            dgMaxInterstitialList.add(dgMaxInterstitial)
        }
    }

    override fun loadAd() {
        if (isNeedWaitInHouse) {
            DGAdLog.d(TAG, "Max 插屏需要等待 InHouse")
            // The observer removes itself after its first call, so a later signal on the same key
            // does not trigger another load.
            DGRouter.addObserver("max_fs_start_router") {
                load()
                DGRouter.removeObserver("max_fs_start_router")
            }
        } else {
            load()
        }
    }

    private fun load() {
        if (isParallel) {
            for (interstitial in dgMaxInterstitialList) {
                interstitial.load(isFirstLoad = true)
            }
        } else {
            // In serial mode only the unit at the cursor loads; the argument is ignored because
            // fetchCursor returns place only when parallel.
            dgMaxInterstitialList[fetchCursor(0)].load(isFirstLoad = true)
        }
    }

    override fun show(
        token: String,
        adPlatform: Long?,
        transactionId: String?
    ) {
        // Without a transaction id no unit can be matched, so the failure is reported with empty
        // ad info.
        if (transactionId == null) {
            DGAdLog.e(TAG, "transactionId 不可为空, 展示失败")
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            return
        }
        for (interstitial in dgMaxInterstitialList) {
            if (interstitial.transId == transactionId) {
                if (interstitial.hasCache()) {
                    interstitial.showAd(token, adPlatform)
                } else {
                    DGAdLog.e(TAG, "当前 transactionId 对应的广告未准备好")
                    // When the unit has no maxAd, no failure callback is sent.
                    val ad = interstitial.maxAd
                    if (ad != null) {
                        DGAdHandler.adManagerListener.onAdDisplayFailed(
                            interstitial.createDGAdInfo(ad)
                        )
                    }
                }
                return
            }
        }
        DGAdLog.e(TAG, "transactionId 未找到, 展示失败")
        DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
    }

    override fun pause() {
        DGAdLog.d(TAG, "max 插屏无需暂停")
    }

    override fun resume() {
        DGAdLog.d(TAG, "max 插屏无需恢复")
    }

    override fun disableAd() {
        for (interstitial in dgMaxInterstitialList) {
            interstitial.disableAd()
        }
    }

    /**
     * In parallel mode the caller's own index is returned, so that unit reloads itself; in serial
     * mode it cycles 0, 1, …, size-1 and then wraps to 0.
     */
    private fun fetchCursor(place: Int): Int {
        if (isParallel) {
            return place
        }
        val ret = if (cursor < dgMaxInterstitialList.size) {
            cursor
        } else {
            cursor = 0
            0
        }
        cursor++
        DGAdLog.d(TAG, "Max 插屏当前游标:$ret")
        return ret
    }

    /**
     * 非并行模式下游标清零
     */
    private fun cleanCursor() {
        if (isParallel) {
            return
        }
        DGAdLog.d(TAG, "Max 插屏游标清零")
        // After a success in serial mode, the next fetchCursor returns the first unit again.
        cursor = 0
    }

    // 并行时按各广告位的重试次数取间隔; 串行时游标未走完一轮用组内间隔, 否则按重试次数取间隔
    private fun fetchDelayMillis(index: Int): Long {
        if (maxInterstitialConfig.isParallel) {
            val retryIntervalList: List<Int>
            if (index < retryAttemptArray.size && index >= 0) {
                // Counter is incremented before use, so the first failure of a unit reads interval
                // index 0.
                retryAttemptArray[index]++
                retryIntervalList = if (maxInterstitialConfig.requestInterval.size <= index) {
                    // Units beyond the configured interval lists share the last list.
                    maxInterstitialConfig.requestInterval.last()
                } else {
                    maxInterstitialConfig.requestInterval[index]
                }
                val retryAttemptIndex = if (retryAttemptArray[index] - 1 >= 0) {
                    (retryAttemptArray[index] - 1).coerceAtMost(retryIntervalList.size - 1)
                } else {
                    retryIntervalList.size - 1
                }
                // For example, with requestInterval[1] = [5, 10, 20], unit 1's failures 1 to 4
                // wait 5, 10, 20 and 20 s.
                val time = TimeUnit.SECONDS.toMillis(retryIntervalList[retryAttemptIndex].toLong())
                DGAdLog.d(
                    TAG,
                    "${maxInterstitialConfig.unitId[index]} 失败延迟时间:$time"
                )
                return time
            } else {
                DGAdLog.e(
                    TAG,
                    "index:$index size:${retryAttemptArray.size} index 对应不上失," +
                            "败延迟时间:10s"
                )
                // An index outside the array, such as -1 from indexOf when the strategy is not in
                // the list, gets a fixed 10 s.
                return TimeUnit.SECONDS.toMillis(10L)
            }

        } else {
            if (cursor < dgMaxInterstitialList.size) {
                val requestInsideIntervalArr = maxInterstitialConfig.requestInsideInterval
                // Mid-round, the cursor of the unit that just failed picks the in-group interval
                // at cursor-1, falling back to the last entry when the list is shorter.
                val time = if (requestInsideIntervalArr.size < cursor) {
                    TimeUnit.SECONDS.toMillis(
                        requestInsideIntervalArr[requestInsideIntervalArr.size - 1].toLong()
                    )
                } else {
                    TimeUnit.SECONDS.toMillis(
                        requestInsideIntervalArr[cursor - 1].toLong()
                    )
                }
                DGAdLog.d(
                    TAG,
                    "${maxInterstitialConfig.unitId[index]} 失败延迟时间:$time"
                )
                return time
            } else {
                // Reached once the last unit in the round has failed; the shared counter keeps
                // growing across rounds.
                retryAttemptArray[0]++
                val retryIntervalList = maxInterstitialConfig.requestInterval[0]
                val time = if (retryIntervalList.isNotEmpty()) {
                    val retryAttemptIndex =
                        (retryAttemptArray[0] - 1).coerceAtMost(retryIntervalList.size - 1)
                    TimeUnit.SECONDS.toMillis(retryIntervalList[retryAttemptIndex].toLong())
                } else {
                    // An empty retry list means a fixed 50 s wait.
                    TimeUnit.SECONDS.toMillis(50)
                }
                DGAdLog.d(
                    TAG,
                    "${maxInterstitialConfig.unitId[index]} 失败延迟时间:$time"
                )
                return time
            }
        }
    }

    override fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>) {
        runCatching {
            cacheAdMap[strategy] = dgAdInfo
            cleanCursor()
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun onAdLoadFailed(strategy: BaseStrategy<*>) {
        runCatching {
            // indexOf maps the callback's strategy back to its list position.
            val index = dgMaxInterstitialList.indexOf(strategy)
            // fetchDelayMillis runs now, using the cursor before it advances, while fetchCursor
            // inside the lambda only runs when the delay expires.
            DGAdHandler.postInMain({
                dgMaxInterstitialList[fetchCursor(index)].load(isFirstLoad = false)
            }, fetchDelayMillis(index))
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun onAdDisplayed() {
    }

    override fun onAdClicked() {
    }

    override fun onAdDisplayFailed(strategy: BaseStrategy<*>) {
        runCatching {
            val index = dgMaxInterstitialList.indexOf(strategy)
            // No delay here: a failed display immediately reloads, the same unit in parallel mode
            // or the next one in serial mode.
            dgMaxInterstitialList[fetchCursor(index)].load(isFirstLoad = false)
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun onAdHidden(strategy: BaseStrategy<*>) {
        runCatching {
            val index = dgMaxInterstitialList.indexOf(strategy)
            // Closing an ad immediately starts a new load, so a fresh ad can be ready for the next
            // show.
            dgMaxInterstitialList[fetchCursor(index)].load(isFirstLoad = false)
        }.onFailure {
            it.printStackTrace()
        }
    }
}
