/*
 * Keeps an in-memory pool of loaded ads for each ad type. The onAdLoaded callback registered in
 * init fills the pool, getCacheAd drains it, and a router observer drops entries by transaction
 * id. Every query first prunes expired entries of the requested type, then filters or ranks by
 * discounted eCPM. Third-party (isSubs) ads are capped by a per-type counter kept in
 * SharedPreferences, which resets after a configured number of minutes. Every addition and removal
 * is reported to the request cache tracker together with a copy of the remaining list for that
 * type.
 */
package com.melteno.griffin

import android.app.Activity
import android.content.Context
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.googlead.event.requestcache.DGAdRequestCacheInventoryTracker
import com.melteno.griffin.debug.DGAdForceNextAdController
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.parse.GlobalConfigParse
import java.util.concurrent.TimeUnit

class AdCacheManager(
    private val activity: Activity,
    private val globalConfigParse: GlobalConfigParse
) {

    /**
     * One list per ad type. Pruning and transaction-id removal drop a type's key once its list
     * empties, but remove() after handing an ad out leaves an empty list in place.
     */
    private val adCacheMap = mutableMapOf<DGAdType, ArrayList<DGAdInfo>>()
    private val requestCacheTracker = DGAdRequestCacheInventoryTracker()
    /**
     * Preferences file named after TAG, holding the third-party display counter and window start
     * time for each ad type.
     */
    private val sharedPreferences by lazy {
        activity.getSharedPreferences(TAG, Context.MODE_PRIVATE)
    }
    /**
     * A single editor is reused by every write path, and each of those paths ends with apply().
     */
    private val editor by lazy {
        sharedPreferences.edit()
    }

    init {
        // The mock controller receives the live map itself, not a copy.
        DGAdMockAdController.registerAdCacheMap(adCacheMap)
        // Router arguments that are not a DGAdInfo are ignored.
        DGRouter.addObserver("ad_cache_invalidate_router") { args ->
            val adInfo = args as? DGAdInfo ?: return@addObserver
            removeByTransactionId(adInfo)
        }

        DGAdHandler.adManagerListener.add(object : DGAdManagerListener {
            override fun onSdkInitStart(name: String) {}
            override fun onSdkInitComplete(name: String) {}
            override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {}
            override fun onBidResponse(adInfo: DGAdInfo) {}
            override fun onBidResponseFailure(adInfo: DGAdInfo) {}
            override fun onAdClicked(adInfo: DGAdInfo) {}

            override fun onAdDisplayed(adInfo: DGAdInfo) {
                requestCacheTracker.onAdDisplayed(adInfo)
                DebugDataStatistic.addShow(adInfo)
            }

            override fun onAdLoaded(adInfo: DGAdInfo) {
                // Runs before the ad's type or expiry is read here.
                DGAdForceNextAdController.applyToAdInfo(adInfo)
                val adType = adInfo.adType ?: return
                // Stale entries are cleared first, so the inventory snapshot sent to the tracker
                // holds no expired ads.
                pruneExpired(adType)
                // An ad already past its expiry window on arrival is neither cached nor reported
                // to the tracker.
                if (adInfo.isExpired()) {
                    DGAdLog.d(TAG, "忽略已过期广告:${adInfo.transactionId}")
                    return
                }

                adCacheMap.getOrPut(adType) { arrayListOf() }.apply {
                    add(adInfo)
                    // Taken after the add, so it includes the new ad; the copy keeps the tracker's
                    // view fixed when the list changes later.
                    val snapshot = toList()
                    if (adInfo.adType?.isFullScreenAd() == true) {
                        DGAdLog.d(TAG, buildCacheLoadedLog(adInfo, buildCurrentCachePoolSnapshot()))
                    }
                    requestCacheTracker.onCacheAdded(changedAd = adInfo, inventory = snapshot)
                }
            }

            override fun onAdHidden(adInfo: DGAdInfo) {}
            override fun onAdDisplayFailed(adInfo: DGAdInfo) {}
            override fun onAdLoadFailed(unitId: String, error: String) {}
            override fun onRewardedVideoStarted(adInfo: DGAdInfo) {}
            override fun onRewardedVideoCompleted(adInfo: DGAdInfo) {}
            override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {}
        })
    }

    // All cached full-screen ads across every ad type
    private fun buildCurrentCachePoolSnapshot(): List<DGAdInfo> {
        // Only the loaded ad's type is pruned before this is called, so lists of other types may
        // still contain expired entries.
        return adCacheMap.values.flatten().filter { it.adType?.isFullScreenAd() == true }
    }

    /**
     * Frames the loaded ad and the numbered pool (starting at 1) in one multi-line block for the
     * debug log.
     */
    internal fun buildCacheLoadedLog(loadedAd: DGAdInfo, cachePool: List<DGAdInfo>): String {
        val builder = StringBuilder("+------------------------------------------------------------\n| 缓存广告成功:\n| ")
        builder.append(formatCacheAdInfo(loadedAd))
        builder.append("\n| 当前缓存池广告列表(count=${cachePool.size}):")
        cachePool.forEachIndexed { index, adInfo ->
            builder.append("\n| ")
            builder.append(index + 1)
            builder.append(". ")
            builder.append(formatCacheAdInfo(adInfo))
        }
        return builder.append("\n+------------------------------------------------------------").toString()
    }

    private fun formatCacheAdInfo(adInfo: DGAdInfo): String {
        return "unitId:${adInfo.unitId}, networkUnitId:${adInfo.networkUnitId}, transactionId:${adInfo.transactionId}" +
            ", adType:${adInfo.adType}, grade:${adInfo.adGrade}, platform:${adInfo.platform}" +
            ", median:${adInfo.adMedian}, ecpm:${adInfo.ecpm}, isSubs:${adInfo.isSubs}"
    }

    /**
     * A null filter means "any". With both null, the result is simply whether the list is
     * non-empty. An entry whose grade or platform is null never matches a non-null filter.
     */
    fun isAdReady(
        adType: DGAdType,
        adGrade: Long?,
        adPlatform: Long?
    ): Boolean {
        pruneExpired(adType)
        val adList = adCacheMap[adType] ?: return false
        if (adGrade == null && adPlatform == null) {
            return adList.isNotEmpty()
        }
        if (adGrade != null && adPlatform != null) {
            return adList.any { it.adGrade?.isHit(adGrade) == true && it.platform?.isHit(adPlatform) == true }
        }
        if (adGrade == null && adPlatform != null) {
            for (index in 0 until adList.size) {
                if (adList[index].platform?.isHit(adPlatform) == true) {
                    return true
                }
            }
            return false
        }
        if (adPlatform == null && adGrade != null) {
            for (index in 0 until adList.size) {
                if (adList[index].adGrade?.isHit(adGrade) == true) {
                    return true
                }
            }
        }
        // Also reached when only a grade is given and nothing matches.
        return false
    }

    /**
     * Applies the same filters as isAdReady but counts matches. It ignores the core/third-party
     * restriction that getCacheAd(adType) applies, so the count can include ads that call would
     * not return.
     */
    fun countAd(
        adType: DGAdType,
        adGrade: Long?,
        adPlatform: Long?
    ): Int {
        pruneExpired(adType)
        var count = 0
        val adList = adCacheMap[adType] ?: return 0
        if (adGrade == null && adPlatform == null) {
            return adList.size
        }
        if (adGrade != null && adPlatform != null) {
            return adList.count { it.adGrade?.isHit(adGrade) == true && it.platform?.isHit(adPlatform) == true }
        }
        if (adGrade == null && adPlatform != null) {
            for (index in 0 until adList.size) {
                if (adList[index].platform?.isHit(adPlatform) == true) {
                    count += 1
                }
            }
            return count
        }
        if (adPlatform == null && adGrade != null) {
            for (index in 0 until adList.size) {
                if (adList[index].adGrade?.isHit(adGrade) == true) {
                    count += 1
                }
            }
            return count
        }
        return count
    }

    /**
     * Picks one ad, counts it toward the third-party quota, then removes it from the pool, so the
     * caller owns the returned ad. With a platform filter, the core-only rule is skipped.
     */
    fun getCacheAd(
        adPlatform: Long?,
        adType: DGAdType
    ): DGAdInfo? {
        pruneExpired(adType)
        val adInfo = if (adPlatform == null) {
            getCacheAd(adType)
        } else {
            getCacheAdWithPlatform(adType, adPlatform)
        }
        addSubsLimit(adInfo)
        remove(adType, adInfo)
        return adInfo
    }

    private fun getCacheAd(adType: DGAdType): DGAdInfo? {
        val cacheList = adCacheMap[adType] ?: return null
        log(cacheList)

        // Only core ads are considered when at least one is cached and the third-party quota is
        // used up. Example: max 2 with 2 already shown, one core ad at eCPM 10 and one third-party
        // ad at 50, returns the core ad. With no core ad cached, third-party ads are still
        // returned.
        val coreCached = isCoreCached(adType)
        val presentSubs = shouldPresentSubs(adType)
        val findList: MutableList<DGAdInfo> =
            if (coreCached && !presentSubs) {
                DGAdLog.d(TAG, "当前是否有核心广告:true, 是否可以展示三方广告:false")
                getCoreCacheList(adType)
            } else {
                DGAdLog.d(
                    TAG,
                    "当前是否有核心广告:$coreCached, 是否可以展示三方广告:$presentSubs"
                )
                // A copy, so that sorting does not reorder the cached list.
                arrayListOf<DGAdInfo>().apply { addAll(cacheList) }
            }
        if (findList.isEmpty()) {
            return null
        }
        sortList(adType, findList)
        log(findList)
        // After sorting, index 0 holds the highest discounted eCPM.
        return findList[0]
    }

    /**
     * Called before and after sorting. The "highest" line fires at index 0, when the builder holds
     * only the first entry.
     */
    private fun log(list: List<DGAdInfo>) {
        if (!DataTransferStation.settings.isDebuggerEnabled) {
            return
        }

        val builder = StringBuilder()
        list.forEachIndexed { index, adInfo ->
            builder.append("unitId:").append(adInfo.unitId).append("\n")
            builder.append("渠道:").append(adInfo.platform).append("\n")
            builder.append("聚合:").append(adInfo.adMedian).append("\n")
            builder.append("价格:").append(adInfo.ecpm).append("\n")
            if (adInfo.isSubs && adInfo.adType != null && adInfo.ecpm != null) {
                // Shows the same discounted price that sortList ranks by.
                val ecpm = adInfo.ecpm!! * globalConfigParse.getSubsDiscount(adInfo.adType!!)
                builder.append("乘系数后的价格:").append(ecpm).append("\n")
            }
            builder.append("类型:").append(adInfo.adType).append("\n")
            builder.append("等级:").append(adInfo.adGrade).append("\n\n")

            if (index == 0) {
                DGAdLog.d(TAG, "符合条件的所有广告中价格最高的:$builder")
            }
        }
        DGAdLog.d(TAG, "符合条件的所有广告:$builder")
    }

    private fun getCacheAdWithPlatform(
        adType: DGAdType,
        adPlatform: Long
    ): DGAdInfo? {
        // getPlatformCacheList builds a fresh list, so sorting it leaves the cache order
        // untouched.
        val findList = getPlatformCacheList(adType, adPlatform)
        sortList(adType, findList)
        if (findList.isEmpty()) {
            return null
        }
        return findList[0]
    }

    // Highest discounted eCPM first; on a tie, core ads come before third-party ones
    private fun sortList(adType: DGAdType, list: MutableList<DGAdInfo>) {
        // A null eCPM counts as 0. The discount is looked up by the list's adType, not each ad's
        // own type. Example with discount 0.5: a third-party ad at 120 weighs 60 and ties a core
        // ad at 60, so the core ad goes first. A third-party ad at 100 weighs 50 and ranks below
        // that core ad.
        if (list.size < 2) return

        list.sortWith { a1, a2 ->
            val ecpmDouble1 = (a1.ecpm ?: 0).toDouble()
            val ecpmDouble2 = (a2.ecpm ?: 0).toDouble()

            val weightedEcpm1 =
                ecpmDouble1 * if (a1.isSubs) globalConfigParse.getSubsDiscount(adType) else 1.0
            val weightedEcpm2 =
                ecpmDouble2 * if (a2.isSubs) globalConfigParse.getSubsDiscount(adType) else 1.0

            when {
                weightedEcpm1 > weightedEcpm2 -> -1
                weightedEcpm1 < weightedEcpm2 -> 1
                else -> {
                    if (a1.isSubs != a2.isSubs) {
                        if (a1.isSubs) 1 else -1
                    } else {
                        0
                    }
                }
            }
        }
    }

    /**
     * False when the type has no list or every entry is third-party.
     */
    private fun isCoreCached(adType: DGAdType): Boolean {
        val cacheList = adCacheMap[adType] ?: return false
        for (entity in cacheList) {
            if (!entity.isSubs) {
                return true
            }
        }
        return false
    }

    private fun getCoreCacheList(adType: DGAdType): MutableList<DGAdInfo> {
        val adList = adCacheMap[adType]
        val findList = arrayListOf<DGAdInfo>()
        adList ?: return findList
        for (adInfo in adList) {
            if (!adInfo.isSubs) {
                findList.add(adInfo)
            }
        }
        return findList
    }

    private fun getPlatformCacheList(
        adType: DGAdType,
        adPlatform: Long
    ): MutableList<DGAdInfo> {
        val adList = adCacheMap[adType]
        val findList = arrayListOf<DGAdInfo>()
        adList ?: return findList
        for (adInfo in adList) {
            if (adInfo.platform?.isHit(adPlatform) == true) {
                findList.add(adInfo)
            }
        }
        return findList
    }


    /**
     * A configured maximum of 0 or less blocks third-party ads whenever a core ad is cached.
     */
    private fun shouldPresentSubs(dgAdType: DGAdType): Boolean {
        val maxSubsPresent = globalConfigParse.getSubsMaxPresents(dgAdType)
        if (maxSubsPresent <= 0) return false

        val currentPresent = getSubsLimitPresent(dgAdType)
        DGAdLog.d(TAG, "当前已展示第三方数量:$currentPresent")
        return currentPresent < maxSubsPresent
    }



    /**
     * Returns the stored count, but once the count is positive and more than getSubsLimit minutes
     * have passed since the window start, it resets the count to 0 and returns 0. Example: a
     * 30-minute limit with a window started 31 minutes ago resets. A missing start time reads as
     * 0, so the window always counts as elapsed.
     */
    private fun getSubsLimitPresent(dgAdType: DGAdType): Int {
        val key = keyForSubsLimitPresent(dgAdType)
        val subsQueuePresent = sharedPreferences.getInt(key, 0)

        if (subsQueuePresent > 0) {
            val limitMillsKey = keyForSubsLimitMills(dgAdType)
            val mills = sharedPreferences.getLong(limitMillsKey, 0L)

            if (System.currentTimeMillis() - mills > TimeUnit.MINUTES.toMillis(
                    globalConfigParse.getSubsLimit(dgAdType).toLong()
                )
            ) {
                DGAdLog.d(TAG, "超时重制配置时间已达到, 清空")
                editor.putInt(key, 0)
                editor.apply()
                return 0
            }
        }
        return subsQueuePresent
    }

    /**
     * Removes by equality. pendingDisplay = true marks the ad as handed out for display rather
     * than discarded.
     */
    private fun remove(dgAdType: DGAdType, adInfo: DGAdInfo?) {
        adInfo ?: return
        adCacheMap[dgAdType]?.run {
            if (!remove(adInfo)) {
                return
            }
            requestCacheTracker.onCacheRemoved(
                changedAd = adInfo,
                inventory = toList(),
                pendingDisplay = true
            )
        }
    }

    private fun removeByTransactionId(adInfo: DGAdInfo) {
        // Without a transaction id, nothing is removed.
        val transactionId = adInfo.transactionId ?: return
        val adType = adInfo.adType
        if (adType != null) {
            removeByTransactionId(adType, transactionId)
            return
        }

        // Iterates over a copy of the keys because the inner call can remove map keys, which would
        // break iteration over the live key set.
        adCacheMap.keys.toList().forEach { dgAdType ->
            removeByTransactionId(dgAdType, transactionId)
        }
    }

    private fun removeByTransactionId(dgAdType: DGAdType, transactionId: String) {
        adCacheMap[dgAdType]?.let { adList ->
            val removedItems = adList.filter { it.transactionId == transactionId }
            if (removedItems.isEmpty()) return

            adList.removeAll { it.transactionId == transactionId }
            val snapshot = adList.toList()
            if (adList.isEmpty()) {
                adCacheMap.remove(dgAdType)
            }
            removedItems.forEach { removedItem ->
                requestCacheTracker.onCacheRemoved(
                    changedAd = removedItem,
                    inventory = snapshot,
                    pendingDisplay = false
                )
            }
        }
    }

    companion object {
        private const val TAG = "AdCacheManager"
        /**
         * 45 × 60 × 1000 = 2,700,000 ms, i.e. 45 minutes.
         */
        private const val FACEBOOK_CACHE_EXPIRE_MILLIS = 45 * 60 * 1000L
    }
    private fun pruneExpired(dgAdType: DGAdType) {
        adCacheMap[dgAdType]?.let { adList ->
            val expiredItems = mutableListOf<DGAdInfo>()
            // Removing through the iterator allows deleting while scanning the list in place.
            val iterator = adList.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.isExpired()) {
                    DGAdLog.d(TAG, "移除过期广告:${item.transactionId}")
                    iterator.remove()
                    expiredItems.add(item)
                }
            }

            // Taken after every expired item is gone, so each tracker call sees the final
            // inventory.
            val snapshot = adList.toList()
            if (adList.isEmpty()) {
                adCacheMap.remove(dgAdType)
            }
            expiredItems.forEach { expiredItem ->
                requestCacheTracker.onCacheRemoved(
                    changedAd = expiredItem,
                    inventory = snapshot,
                    pendingDisplay = false
                )
            }
        }
    }

    // Only Facebook interstitial and rewarded ads expire once cached for too long
    private fun DGAdInfo.isExpired(): Boolean {
        if (platform != DGAdPlatform.Facebook) {
            return false
        }
        if (adType != DGAdType.Interstitial && adType != DGAdType.RewardedVideo) {
            return false
        }
        // A missing or non-positive cache time never expires.
        val timestamp = cacheTime ?: return false
        if (timestamp <= 0L) {
            return false
        }
        // Uses >=, so an ad cached exactly 45 minutes ago already counts as expired.
        return System.currentTimeMillis() - timestamp >= FACEBOOK_CACHE_EXPIRE_MILLIS
    }

    private fun keyForSubsLimitMills(
        dgAdType: DGAdType
    ): String {
        // One key per type name, e.g. "Interstitial_tp_queue_time" for a type named Interstitial.
        return String.format("%s_tp_queue_time", dgAdType.name)
    }

    private fun keyForSubsLimitPresent(
        dgAdType: DGAdType
    ): String {
        return String.format("%s_tp_max_show", dgAdType.name)
    }

    /**
     * Reads the count through getSubsLimitPresent, so an elapsed window is reset before
     * incrementing. The window start is written only on the 0 → 1 step: the first third-party ad
     * stores 1 and the current time, and the next stores 2 with the start unchanged.
     */
    private fun addSubsLimit(adInfo: DGAdInfo?) {
        if (adInfo == null || !adInfo.isSubs) return

        adInfo.adType?.let { adType ->
            DGAdLog.d(TAG, "当前展示的是第三方广告, 开始累计")
            val limitPresentKey = keyForSubsLimitPresent(adType)
            val current = getSubsLimitPresent(adType)
            editor.putInt(limitPresentKey, current + 1)

            if (current == 0) {
                val millsKey = keyForSubsLimitMills(adType)
                editor.putLong(millsKey, System.currentTimeMillis())
            }
            editor.apply()
        }
    }

}
