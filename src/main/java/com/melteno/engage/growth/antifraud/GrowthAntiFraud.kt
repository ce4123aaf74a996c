/*
 * Collects anti-fraud statistics for the first days after install and reports each finished day
 * once. Game, ad-revenue and lifecycle listeners write counts, revenue and session time into
 * AntiFraudState, filed by the install day from InstallDay. checkRollover reads each finished
 * day's counts back and reports them. It is run from init, before each ad revenue record, and from
 * any other caller. The last reported day is stored, and a lock shared by every caller keeps any
 * day from being reported twice.
 */
package com.melteno.engage.growth.antifraud

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta

/**
 * 防作弊 GDPP 统计事件模块（Android 侧）。
 *
 * 采集职责分层
 * ───────
 * - **游戏计数**：通过 [UnityGame.addListener] 订阅游戏开始 / 结束。
 * - **广告计数**：通过 [DGAdMediationManager.addAdRevenueListener] 接收广告收益回调，
 *   按插屏 / 激励视频累计到 [AntiFraudState]。
 * - **会话前台时长**：通过 [AppContext.registerAppLifecycleCallbacks] 接入前后台切换。
 *
 * 跨天（延迟）上报 [checkRollover]
 * ───────────
 *  - 已上报的最大天下标存于 [AntiFraudState.getLastReportedInstallDay]（初值 -1）；
 *  - 每次调用时取 `currentDay = InstallDay.current()`；
 *  - 若 `lastReported < MAX_DAY`，为区间
 *    `[lastReported + 1, min(currentDay - 1, MAX_DAY)]` 每一天做一次完整上报，
 *    再把已上报天推进到该区间末；
 *  - 装机当天 [InstallDay.current] = 0，无可上报的「已完成天」，等到 day1 才推进。
 */
internal object GrowthAntiFraud {

    /**
     * Shared log tag for this module; the version line in init passes the same text as a literal.
     */
    const val TAG: String = "GrowthSdk-AntiFraud"

    /** 「跨天上报」推进锁：避免并发调用对同一区间重复上报。 */
    private val rolloverLock = Any()

    /** 主流程：模块启用 → 注册 lifecycle + 广告监听 + 游戏监听；若已在前台则启动计时并检查跨天上报。 */
    fun init() {
        DGLog.i("GrowthSdk-AntiFraud", "GrowthSdk-AntiFraud version: 1.0.2")
        // If the stored or first-time decision is false, nothing is registered, so no state is
        // collected or reported for this install.
        if (!shouldRunForThisInstall()) {
            DGLog.i(TAG, "init: existing-user upgrade detected, AntiFraud module will not start")
            return
        }

        val appContext = AppContext.getInstance()
        // Read once; both the immediate timer start and the immediate rollover check below depend
        // on this single value.
        val appLaunchInBackground = appContext.isAppDidPause()

        // 初始化时 app 已在前台：直接启动前台计时
        if (!appLaunchInBackground){
            ForegroundSessionTimer.onForeground()
            DGLog.i(TAG, "init: app already foreground, timer started")
        }

        // Registration happens only after the enablement check, so a disabled install never adds
        // these listeners.
        registerAppLifecycle()
        registerAdListener()
        registerGameListener()

        // 已在前台时立即检查是否有待上报的已结束天
        if (!appLaunchInBackground) {
            checkRollover()
        }
    }

    /**
     * 模块运行判定（持久化模式驱动）。
     *
     *  - 已有持久化判定（[AntiFraudState.isModuleEnabled] 返回 true/false）→ 直接复用；
     *  - 首次启动 / 清空 prefs 后启动（返回 null）→ 以 `UnitySta.isFirstOpen()` 判定，
     *    写入持久化模式后返回该布尔值（true → 运行；false → 跳过）。
     */
    private fun shouldRunForThisInstall(): Boolean {
        // A stored decision wins, so the first-open check runs only while the stored state is
        // unset.
        AntiFraudState.isModuleEnabled()?.let { persisted -> return persisted }

        val isFirstOpen = UnitySta.isFirstOpen()
        // Stored before returning, so later launches that are no longer a first open keep this
        // same answer.
        AntiFraudState.setModuleEnabled(isFirstOpen)
        DGLog.i(TAG, "init: first-ever determination isFirstOpen=$isFirstOpen, moduleEnabled=$isFirstOpen")
        return isFirstOpen
    }

    private fun registerAppLifecycle() {
        AppContext.getInstance().registerAppLifecycleCallbacks(AntiFraudLifecycleCallbacks())
    }

    private fun registerAdListener() {
        DGAdMediationManager.addAdRevenueListener(object : DGAdRevenueListener {
            override fun onAdRevenuePaid(adInfo: DGAdInfo) {
                // Events without an ad type are ignored entirely; types other than interstitial
                // and rewarded video fall to the else branch and are dropped.
                val type = adInfo.adType ?: return
                // A missing revenue still counts as a show but adds zero to the stored amount.
                val revenue = adInfo.revenue ?: 0.0
                // Finished days are flushed before this show is recorded, so the new event is
                // filed under the current day and not reported with a past day.
                val day = currentInstallDayWithRollover()
                val token = adInfo.token?.takeIf { it.isNotEmpty() }
                // A missing or empty token gives -1, which AntiFraudState files under its none
                // position bucket.
                val adPos = token?.let { UnitySta.getTokenId(it) } ?: -1
                val platform = adInfo.platform?.name
                when (type) {
                    // 插屏：计入全屏广告桶
                    DGAdType.Interstitial -> {
                        AntiFraudState.addFsShow(day, revenue, adPos, platform)
                        DGLog.i(
                            TAG,
                            "onAdRevenuePaid fs: day=$day revenue=$revenue pos=$adPos platform=$platform " +
                                    "count=${AntiFraudState.getFsCount(day)} cumRevenue=${AntiFraudState.getFsRevenue(day)}"
                        )
                    }
                    // 激励视频
                    DGAdType.RewardedVideo -> {
                        AntiFraudState.addRvShow(day, revenue, adPos, platform)
                        DGLog.i(
                            TAG,
                            "onAdRevenuePaid rv: day=$day revenue=$revenue pos=$adPos platform=$platform " +
                                    "count=${AntiFraudState.getRvCount(day)} cumRevenue=${AntiFraudState.getRvRevenue(day)}"
                        )
                    }
                    else -> Unit
                }
            }
        })
    }

    private fun registerGameListener() {
        UnityGame.addListener(AntiFraudGameListener())
    }

    /**
     * 先做一次跨天延迟上报（[checkRollover]），再返回当前所处的装机天 [InstallDay.current]。
     */
    fun currentInstallDayWithRollover(): Int {
        checkRollover()
        return InstallDay.current()
    }

    /** 推进已上报的装机天（加锁串行化）。 */
    internal fun checkRollover() {
        // Serializes the read, flush and write of the last reported day, so two concurrent callers
        // cannot both flush the same range.
        synchronized(rolloverLock) {
            val currentDay = InstallDay.current()
            val lastReported = AntiFraudState.getLastReportedInstallDay()
            // 已上报到最后一天，无需再推进
            if (lastReported >= AntiFraudState.MAX_DAY) {
                // Once day MAX_DAY (6) is reported, every later call stops here and nothing more
                // is flushed.
                return
            }
            // currentDay=0 时 pendingTo=-1，没有已结束的天可上报；需要等到 currentDay=1。
            val pendingFrom = lastReported + 1
            // Example: lastReported=-1, currentDay=3 gives days 0..2; later with currentDay=10 it
            // gives 3..min(9,6)=6.
            val pendingTo = minOf(currentDay - 1, AntiFraudState.MAX_DAY)
            // Covers both install day 0 (pendingTo=-1) and a second call on the same day after a
            // flush.
            if (pendingFrom > pendingTo) return

            DGLog.i(
                TAG,
                "checkRollover: currentInstallDay=$currentDay lastReported=$lastReported " +
                        "flushing day${pendingFrom}..day${pendingTo}"
            )
            for (day in pendingFrom..pendingTo) {
                flushDayMetrics(day)
            }
            // Written only after every day in the range has been flushed, so the stored value
            // never moves past an unreported day.
            AntiFraudState.setLastReportedInstallDay(pendingTo)
            DGLog.i(TAG, "checkRollover done: lastReportedInstallDay=$pendingTo")
        }
    }

    /**
     * 对单天做一次"指标快照 + 上报"：
     *  - [AntiFraudEvents.reportGameFinishRate]；
     *  - [AntiFraudEvents.reportAdFsTimes]、[AntiFraudEvents.reportAdRvTimes]。
     */
    private fun flushDayMetrics(day: Int) {
        // Days here are always within 0..MAX_DAY, so these reads return stored values rather than
        // the out-of-range zeros.
        val startCount = AntiFraudState.getStartCount(day)
        val finishCount = AntiFraudState.getFinishCount(day)
        val fsCount = AntiFraudState.getFsCount(day)
        val fsRevenue = AntiFraudState.getFsRevenue(day)
        val fsEventExtras = AntiFraudState.getFsEventExtras(day)
        val rvCount = AntiFraudState.getRvCount(day)
        val rvRevenue = AntiFraudState.getRvRevenue(day)
        val rvEventExtras = AntiFraudState.getRvEventExtras(day)

        DGLog.i(
            TAG,
            "flushDayMetrics day=$day: start=$startCount finish=$finishCount " +
                    "fs=$fsCount($fsRevenue) fsExtras=$fsEventExtras " +
                    "rv=$rvCount($rvRevenue) rvExtras=$rvEventExtras"
        )

        // All three events are sent for every flushed day, even when its counts are zero.
        AntiFraudEvents.reportGameFinishRate(day, startCount, finishCount)
        AntiFraudEvents.reportAdFsTimes(day, fsCount, fsRevenue, fsEventExtras)
        AntiFraudEvents.reportAdRvTimes(day, rvCount, rvRevenue, rvEventExtras)
    }
}
