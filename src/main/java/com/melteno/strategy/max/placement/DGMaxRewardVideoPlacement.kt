/*
 * Drives a set of MAX rewarded-video units built from the parsed config. It loads them either all
 * at once (parallel) or one at a time through a cursor (serial), and shows the unit whose
 * transaction ID matches the caller's. Each unit reports back through the DGMaxRewardListener
 * callbacks on this object: a load failure schedules a delayed reload on the main thread, while a
 * hide or display failure reloads at once. In serial mode the cursor advances on each load and is
 * reset by a successful load, so the next round starts again from the first unit. Retry delays
 * come from the config's interval lists and grow with a failure counter kept per unit (parallel)
 * or shared (serial).
 */
package com.melteno.strategy.max.placement

import android.app.Activity
import com.melteno.googlead.common.model.BaseStrategy
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.strategy.max.parse.MaxRewardVideoParse
import com.melteno.strategy.max.strategy.DGMaxRewardVideo
import java.util.concurrent.TimeUnit

/**
 * MAX 激励视频广告策略
 */
class DGMaxRewardVideoPlacement constructor(
    activity: Activity,
    private val maxRewardVideoConfig: MaxRewardVideoParse,
    private val isNeedWaitInHouse: Boolean
) : DGMaxPlacement(), DGMaxRewardListener {
    /**
     * Serial-mode index of the next unit to load; parallel mode never reads it.
     */
    private var cursor: Int = 0
    private val isParallel: Boolean by lazy { maxRewardVideoConfig.isParallel }
    /**
     * Failure counters used for back-off: one slot per unit in parallel mode, a single shared slot
     * in serial mode.
     */
    private var retryAttemptArray: IntArray
    private val dgMaxRewardVideoList: ArrayList<DGMaxRewardVideo> by lazy {
        ArrayList()
    }

    init {
        DGAdLog.d(
            TAG,
            "Max 激励当前是否是并行: " + isParallel
        )
        DebugDataStatistic.setIsRewardParallel(isParallel)
        retryAttemptArray =
            if (isParallel) IntArray(maxRewardVideoConfig.unitId.size) else IntArray(1)
        for (index in 0 until maxRewardVideoConfig.unitId.size) {
            val unitId = maxRewardVideoConfig.unitId[index]
            // Amazon IDs pair with units by position; units past the end of that list get null.
            val unitIdAmz = if (index < maxRewardVideoConfig.amazonUnitId.size) {
                maxRewardVideoConfig.amazonUnitId[index]
            } else {
                null
            }
            val requestStartDelay = maxRewardVideoConfig.requestStartDelay
            // In parallel mode each unit takes its own start delay when one is configured,
            // otherwise the first one; serial mode always uses the first, so requestStartDelay
            // must hold at least one entry.
            val delay = if (index < requestStartDelay.size && isParallel) {
                requestStartDelay[index]
            } else requestStartDelay[0]

            dgMaxRewardVideoList.add(
                DGMaxRewardVideo(
                    activity,
                    unitId,
                    unitIdAmz,
                    delay,
                    maxRewardVideoConfig.admobPlatformPrices,
                    this
                )
            )
        }
    }

    /**
     * 此处是实现激励广告加载
     */
    override fun loadAd() {
        // When set, loading waits for the "max_rv_start_router" event; the observer removes itself
        // after its first call, so the load starts once.
        if (isNeedWaitInHouse) {
            DGAdLog.d(TAG, "Max 激励需要等待 InHouse")
            // 监听开始时机
            DGRouter.addObserver("max_rv_start_router") {
                load()
                DGRouter.removeObserver("max_rv_start_router")
            }
        } else {
            load()
        }
    }

    private fun load() {
        // In serial mode autoInc ignores its argument and returns the cursor, so on a fresh start
        // the first unit (index 0) loads.
        if (isParallel) {
            // 并行直接开启
            dgMaxRewardVideoList.forEach { it.load(true) }
        } else {
            // 串行开启游标对应的
            dgMaxRewardVideoList[autoInc(0)].load(true)
        }
    }

    override fun show(token: String, adPlatform: Long?, transactionId: String?) {
        if (transactionId == null) {
            DGAdLog.e(TAG, "transactionId 不可为空, 展示失败")
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            return
        }

        // Only the first unit whose transId matches is used; if it has no cached ad, the failure
        // is reported only when it holds a maxAd.
        for (item in dgMaxRewardVideoList) {
            if (item.transId != transactionId) {
                continue
            }
            if (item.hasCache()) {
                item.showAd(token, adPlatform)
            } else {
                DGAdLog.e(TAG, "当前 transactionId 对应的广告未准备好")
                item.maxAd?.let { DGAdHandler.adManagerListener.onAdDisplayFailed(item.createDGAdInfo(it)) }
            }
            return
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
        for (item in dgMaxRewardVideoList) {
            item.disableAd()
        }
    }

    /**
     * 返回当前对应的游标
     * 并行模式下直接返回传入的 index
     */
    private fun autoInc(index: Int): Int {
        if (isParallel) {
            return index
        }

        val cursorCurrent: Int
        // Wraps back to 0 once every unit has been tried: with 3 units the sequence is 0, 1, 2, 0,
        // and the value returned is the one before the increment.
        if (cursor >= dgMaxRewardVideoList.size) {
            cursorCurrent = 0
            cursor = cursorCurrent
        } else {
            cursorCurrent = cursor
        }
        cursor++
        DGAdLog.d(
            TAG,
            "Max 激励当前游标:$cursorCurrent"
        )
        return cursorCurrent
    }

    /**
     * 重置游标
     * 并行模式下不做处理
     */
    private fun cleanCursor() {
        if (isParallel) {
            return
        }

        DGAdLog.d(TAG, "Max 激励游标清零")
        cursor = 0
    }

    /**
     * Result is in milliseconds; 10 s is kept when a parallel index falls outside the counter
     * array.
     */
    private fun getDelayMillis(index: Int): Long {
        var delayMillis = TimeUnit.SECONDS.toMillis(10)
        if (isParallel) {
            if (index >= retryAttemptArray.size || index < 0) {
                DGAdLog.e(
                    TAG,
                    "index:" + index + " size:" + retryAttemptArray.size + " index 对应不上失,败延迟时间:" + delayMillis / 1000 + "s"
                )
                return delayMillis
            }
            retryAttemptArray[index] = retryAttemptArray[index] + 1
            // Units beyond the configured interval lists reuse the last list.
            val intervalList = if (maxRewardVideoConfig.requestInterval.size <= index){
                maxRewardVideoConfig.requestInterval.last()
            }else {
                maxRewardVideoConfig.requestInterval[index]
            }

            // The n-th failure uses entry n-1, capped at the last entry: with [5, 10, 30],
            // failures 1, 2, 3 and 4 wait 5, 10, 30 and 30 s.
            var retryCount = retryAttemptArray[index] -1
            if (retryCount < 0) {
                retryCount = intervalList.size -1
            }else {
                retryCount = retryCount.coerceAtMost(intervalList.size -1)
            }

            delayMillis = TimeUnit.SECONDS.toMillis(
                intervalList[retryCount].toLong()
            )
            DGAdLog.d(
                TAG,
                "${maxRewardVideoConfig.unitId[index]} 失败延迟时间:$delayMillis"
            )
        } else {
            // A cursor still below the unit count means untried units remain, so the next unit
            // follows after requestInsideInterval[cursor-1]. For example, after unit 0 fails with
            // cursor 1, the wait is requestInsideInterval[0]. Past the end of that list, its last
            // entry is used.
            if (cursor < dgMaxRewardVideoList.size) {
                val requestInterval = maxRewardVideoConfig.requestInsideInterval
                delayMillis = if (requestInterval.size < cursor) {
                    TimeUnit.SECONDS.toMillis(
                        requestInterval[requestInterval.size-1].toLong()
                    )
                } else {
                    TimeUnit.SECONDS.toMillis(requestInterval[cursor - 1].toLong())
                }

                DGAdLog.d(
                    TAG,
                    "${maxRewardVideoConfig.unitId[index]} 失败延迟时间:$delayMillis"
                )
                return delayMillis
            }
            // Every unit of the round has been tried, so the shared counter grows and the wait
            // steps through requestInterval[0], or 50 s if that list is empty; autoInc then wraps
            // to unit 0.
            retryAttemptArray[0] = retryAttemptArray[0] + 1
            val intervalList = maxRewardVideoConfig.requestInterval[0]
            delayMillis = if (intervalList.isNotEmpty()) {
                val retryAttemptIndex = (retryAttemptArray[0] -1).coerceAtMost(intervalList.size -1)
                TimeUnit.SECONDS.toMillis(intervalList[retryAttemptIndex].toLong())
            } else {
                TimeUnit.SECONDS.toMillis(50)
            }
            DGAdLog.d(
                TAG,
                "${maxRewardVideoConfig.unitId[index]} 失败延迟时间:$delayMillis"
            )
        }
        return delayMillis
    }

    override fun onAdLoaded(dgAdInfo: DGAdInfo, strategy: BaseStrategy<*>) {
        try {
            // A success resets the serial cursor so the next reload begins from the first unit.
            cleanCursor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdLoadFailed(strategy: BaseStrategy<*>) {
        try {
            val index = dgMaxRewardVideoList.indexOf(strategy)

            // getDelayMillis runs now, before the posted autoInc moves the cursor, so it sees the
            // cursor as the failed load left it.
            DGAdHandler.postInMain({
                dgMaxRewardVideoList[autoInc(index)].load(false)
            }, getDelayMillis(index))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdDisplayFailed(strategy: BaseStrategy<*>) {
        try {
            val index = dgMaxRewardVideoList.indexOf(strategy)
            // Reloads at once; in serial mode autoInc picks the unit at the cursor rather than the
            // failed one.
            dgMaxRewardVideoList[autoInc(index)].load(false)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onUserRewarded() {
    }

    override fun onAdDisplayed() {
    }

    override fun onAdHidden(strategy: BaseStrategy<*>) {
        try {
            val index = dgMaxRewardVideoList.indexOf(strategy)
            // After the ad closes, a new one is loaded without delay, with the same unit choice as
            // on display failure.
            dgMaxRewardVideoList[autoInc(index)].load(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdClicked() {
    }

    companion object {
        private const val TAG = "DGMaxRewardVideoPlacement"
    }
}
