/*
 * Tracks ad request outcomes and queue states per ad type and ad unit, and keeps unreported
 * startup failures on disk. Each counter, timer and queue state lives in an in-memory map guarded
 * by this object's lock, keyed by "typeName|name". A start stamps a time and sets REQUESTING; a
 * success or failure turns that time into a duration, updates the counters and sets the queue
 * state. Queue snapshots and lock flags can overwrite those states, and the snapshot methods read
 * them out as event maps. Failures of rewarded and interstitial ads are also written as JSON to
 * SharedPreferences, which needs initialize first, and reportStartupPendingFailures later sends
 * them and subtracts what was sent.
 */
package com.melteno.googlead.event.requestcache

import android.content.Context
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * 广告请求耗时与队列状态统计
 *
 * 事件字段约定：
 * - ad_unit_name: 统一字符串格式
 *   - AdMob/网盟：unitId（缺失时 network_unit_id，再缺失 platform）
 *   - MAX：max_{unitId}；无或空 unitId 统一为 "max"
 * - ad_queue_status: 队列状态码
 *   - 0: 当前队列锁定
 *   - 1: 当前缓存中
 *   - 2: 请求中
 *   - 3: 未在队列
 *   - >=10: 队列等待中，值为 槽位索引(从0开始)+10（空位），0->10, 1->11, 2->12 ...
 */
object DGAdRequestCacheTracker {
    /**
     * SharedPreferences file and key that hold the JSON array of startup failure records.
     */
    private const val PREFS_NAME = "dg_ad_request_cache_tracker"
    private const val KEY_STARTUP_FAILURE_STATS = "startup_failure_stats"

    /**
     * Position for any state that is not waiting in a slot; waitingStatus clamps it to the first
     * waiting code.
     */
    private const val QUEUE_POSITION_NONE = -1
    /**
     * Fallback name for MAX units without a unitId. It also marks a call as MAX in
     * resolveRequestTracking, and units named exactly this are spared by per-type queue clearing.
     */
    const val AD_UNIT_NAME_MAX = "max"

    /**
     * Counters per stats key, in first-seen order, which is also the order snapshotRequestInfo
     * reports them in.
     */
    private val statsMap = linkedMapOf<String, MutableRequestStats>()
    /**
     * Start time per request key; consumeDurationLocked removes the entry when it reads it.
     */
    private val requestStartTimeMap = linkedMapOf<String, Long>()
    /**
     * Queue state per request key. Several keys can share one ad unit name, so snapshotQueueInfo
     * merges them by name.
     */
    private val queueStateMap = linkedMapOf<String, QueueState>()
    /**
     * Holds only true flags; a missing key means unlocked.
     */
    private val queueLockStatusMap = linkedMapOf<String, Boolean>()
    /**
     * Stays null until initialize gets a context, and without it the startup failure store reads
     * as empty and skips writes.
     */
    private var appContext: Context? = null

    fun initialize(context: Context?) {
        if (context == null) return
        // Keeps the application context rather than the given one, so the singleton outlives no
        // shorter-lived context.
        appContext = context.applicationContext
    }

    /**
     * Returns true only if every ad type group was reported. It returns false when nothing is
     * pending, when no context is set, or when any group's report fails.
     */
    fun reportStartupPendingFailures(): Boolean {
        // Reads the pending records under the lock, but reports after releasing it, so request
        // callbacks are not blocked during reporting.
        val pendingRecords = synchronized(this) {
            readStartupFailureStatsLocked().values
                .filter { it.failCount > 0 && shouldTrackStartupFailure(it.adType) }
                .map { it.copy() }
        }
        if (pendingRecords.isEmpty()) return false

        var allSucceeded = true
        // Sends one event per ad type, each carrying a list of that type's unit records.
        val grouped = pendingRecords.groupBy { it.adType }
        val successfulRecords = mutableListOf<StartupFailureStats>()
        grouped.forEach { (adType, records) ->
            val requestInfo = records.map { it.toEventParams() }
            val params = linkedMapOf<String, Any>(
                "ad_type" to adType.name,
                "ad_request_info" to requestInfo
            )
            val success = DGAdRequestCacheReporter.reportDirect(params)
            if (success) {
                successfulRecords.addAll(records)
            } else {
                allSucceeded = false
            }
        }

        // Removes only the groups that reported successfully; failed groups stay stored for the
        // next call.
        if (successfulRecords.isNotEmpty()) {
            synchronized(this) {
                // Subtracts the sent counts instead of deleting records. If 3 failures were sent
                // while a fourth was recorded, the stored count of 4 drops to 1 and that failure
                // survives.
                clearStartupFailureStatsLocked(successfulRecords)
            }
        }

        return allSucceeded
    }

    /**
     * A non-blank name stored under the "dg_request_cache_ad_unit_name" response extra overrides
     * any derived name.
     */
    @JvmStatic
    fun resolveAdUnitName(adInfo: DGAdInfo?): String {
        val explicitAdUnitName = adInfo?.responseExtras?.getString("dg_request_cache_ad_unit_name")
        return resolveAdUnitName(adInfo, explicitAdUnitName)
    }

    /**
     * Returns "" only for a null adInfo; otherwise it tries each field in order. For example, a
     * non-MAX ad with a blank unitId and networkUnitId "abc" resolves to "abc".
     */
    internal fun resolveAdUnitName(adInfo: DGAdInfo?, explicitAdUnitName: String?): String {
        if (adInfo == null) return ""

        if (!explicitAdUnitName.isNullOrBlank()) {
            return explicitAdUnitName
        }

        return if (adInfo.adMedian == DGAdMedian.Max) {
            resolveMaxAdUnitName(adInfo.unitId)
        } else {
            // Blank ids fall through to the next field, while platform and networkName are taken
            // as they are, even when blank.
            adInfo.unitId?.takeIf { it.isNotBlank() }
                ?: adInfo.networkUnitId?.takeIf { it.isNotBlank() }
                ?: adInfo.platform?.name
                ?: adInfo.networkName
                ?: ""
        }
    }

    /**
     * Normalises to a "max_" prefix and is idempotent: null, blank or "max" give "max", "123"
     * gives "max_123", and "max_123" is returned unchanged.
     */
    @JvmStatic
    fun resolveMaxAdUnitName(unitId: String?): String {
        if (unitId.isNullOrBlank() || unitId == AD_UNIT_NAME_MAX) {
            return AD_UNIT_NAME_MAX
        }
        return if (unitId.startsWith("max_")) unitId else "max_$unitId"
    }

    @JvmStatic
    fun onRequestStart(adType: DGAdType?, adUnitName: String?) {
        // The ad unit name serves as both the request key and the stats name.
        onRequestStartWithKey(adType, adUnitName, adUnitName)
    }

    @JvmStatic
    fun onRequestStartWithKey(adType: DGAdType?, requestKey: String?, adUnitName: String?) {
        if (adType == null) return
        // The pair holds the request key first and the stats/queue unit name second; a blank input
        // drops the call.
        val tracking = resolveRequestTracking(requestKey, adUnitName) ?: return
        val key = requestKeyOf(adType, tracking.first) ?: return
        synchronized(this) {
            // A repeated start overwrites the time, so the duration counts from the latest start.
            requestStartTimeMap[key] = System.currentTimeMillis()
            // Creates the counter entry so snapshotRequestInfo lists the unit even before any
            // result.
            getStatsLocked(adType, tracking.second)
            // If the unit is flagged locked, LOCKED replaces REQUESTING.
            queueStateMap[key] = applyLockStatusLocked(
                QueueState(
                    adType = adType,
                    requestKey = key,
                    adUnitName = tracking.second,
                    status = DGAdQueueStatus.REQUESTING, // 请求中
                    position = QUEUE_POSITION_NONE
                )
            )
        }
    }

    @JvmStatic
    fun onRequestSuccess(adType: DGAdType?, adUnitName: String?) {
        onRequestSuccessWithKey(adType, adUnitName, adUnitName)
    }

    @JvmStatic
    fun onRequestSuccessWithKey(adType: DGAdType?, requestKey: String?, adUnitName: String?) {
        if (adType == null) return
        val tracking = resolveRequestTracking(requestKey, adUnitName) ?: return
        val key = requestKeyOf(adType, tracking.first) ?: return
        synchronized(this) {
            val stats = getStatsLocked(adType, tracking.second)
            stats.successCount += 1
            // Overwritten rather than summed, so only the latest success duration is kept. It is 0
            // when no start was recorded for this key.
            stats.successDuration = consumeDurationLocked(key)
            // A single success removes the whole persisted startup failure record for this unit.
            clearStartupFailureLocked(adType, tracking.second)
            // Lock flags are not applied, so a success always shows READY until the state changes
            // again.
            queueStateMap[key] = QueueState(
                adType = adType,
                requestKey = key,
                adUnitName = tracking.second,
                status = DGAdQueueStatus.READY, // 缓存中
                position = QUEUE_POSITION_NONE
            )
        }
    }

    @JvmStatic
    fun onRequestFail(adType: DGAdType?, adUnitName: String?) {
        onRequestFailWithKey(adType, adUnitName, adUnitName)
    }

    @JvmStatic
    fun onRequestFailWithKey(adType: DGAdType?, requestKey: String?, adUnitName: String?) {
        if (adType == null) return
        val tracking = resolveRequestTracking(requestKey, adUnitName) ?: return
        val key = requestKeyOf(adType, tracking.first) ?: return
        synchronized(this) {
            val stats = getStatsLocked(adType, tracking.second)
            // Zero when no start was recorded, so counts can grow without adding any duration.
            val duration = consumeDurationLocked(key)
            stats.failCount += 1
            stats.failTotalDuration += duration
            // Reads and rewrites the SharedPreferences JSON on every tracked failure.
            recordStartupFailureLocked(adType, tracking.second, duration)
            // Read before the overwrite so an existing LOCKED state is kept.
            val existed = queueStateMap[key]
            queueStateMap[key] = applyLockStatusLocked(
                QueueState(
                    adType = adType,
                    requestKey = key,
                    adUnitName = tracking.second,
                    // 锁定状态保持，否则置为未在队列
                    status = if (existed?.status == DGAdQueueStatus.LOCKED) {
                        DGAdQueueStatus.LOCKED
                    } else {
                        DGAdQueueStatus.NOT_IN_QUEUE
                    },
                    position = QUEUE_POSITION_NONE
                )
            )
        }
    }

    /**
     * 覆盖式上报当前队列快照：
     * - waitingAdUnitNames 自动按 list.add 顺序映射队列状态码（从 0 开始的空位索引）。
     * - requestingAdUnitNames 会被标记为“请求中”。
     * - 其他未命中单元会被清理为“未在队列”。
     */
    @JvmStatic
    @JvmOverloads
    fun updateQueueSnapshot(
        adType: DGAdType?,
        waitingAdUnitNames: List<String>?,
        requestingAdUnitNames: List<String>?,
        queuedAdUnitNames: List<String>? = null
    ) {
        if (adType == null) return

        // Blank names are dropped from all three lists before any key is built.
        val normalizedWaiting = (waitingAdUnitNames ?: emptyList())
            .filter { it.isNotBlank() }
        val normalizedRequesting = (requestingAdUnitNames ?: emptyList())
            .filter { it.isNotBlank() }
        val normalizedQueued = (queuedAdUnitNames ?: emptyList())
            .filter { it.isNotBlank() }
        // An explicit queued list wins; otherwise the queue is waiting plus requesting, with
        // duplicates removed.
        val queuedNames = if (normalizedQueued.isNotEmpty()) {
            normalizedQueued
        } else {
            (normalizedWaiting + normalizedRequesting)
        }.distinct()

        synchronized(this) {
            val activeKeys = (queuedNames + normalizedWaiting + normalizedRequesting)
                .mapNotNull { requestKeyOf(adType, it) }
                .toSet()
            // Stale entries are reset to NOT_IN_QUEUE: same ad type, not READY or LOCKED, not
            // named "max", and missing from every list given.
            val keysToClear = queueStateMap
                .filterValues {
                    it.adType == adType &&
                        it.status != DGAdQueueStatus.READY &&
                        it.status != DGAdQueueStatus.LOCKED &&
                        it.adUnitName != AD_UNIT_NAME_MAX &&
                        it.requestKey !in activeKeys
                }
                .keys
                .toList()
            keysToClear.forEach { key ->
                queueStateMap[key]?.let { state ->
                    queueStateMap[key] = state.copy(
                        status = DGAdQueueStatus.NOT_IN_QUEUE, // 未在队列
                        position = QUEUE_POSITION_NONE
                    )
                }
            }

            // Every queued name is first reset to NOT_IN_QUEUE (or LOCKED if flagged), unless it
            // is READY. The later passes then overwrite it, so a name that is both requesting and
            // waiting ends up waiting.
            queuedNames.forEach { adUnitName ->
                val key = requestKeyOf(adType, adUnitName) ?: return@forEach
                val current = queueStateMap[key]
                if (current?.status == DGAdQueueStatus.READY) {
                    return@forEach
                }
                queueStateMap[key] = applyLockStatusLocked(
                    QueueState(
                        adType = adType,
                        requestKey = key,
                        adUnitName = adUnitName,
                        status = DGAdQueueStatus.NOT_IN_QUEUE, // 未在队列
                        position = QUEUE_POSITION_NONE
                    )
                )
            }

            // Unlike the queued pass, this pass and the waiting pass replace READY states too.
            normalizedRequesting.forEach { adUnitName ->
                val key = requestKeyOf(adType, adUnitName) ?: return@forEach
                queueStateMap[key] = applyLockStatusLocked(
                    QueueState(
                        adType = adType,
                        requestKey = key,
                        adUnitName = adUnitName,
                        status = DGAdQueueStatus.REQUESTING, // 请求中
                        position = QUEUE_POSITION_NONE
                    )
                )
            }

            // List order sets the slot. Waiting ["a","b"] gives a WAITING_TOP+0 at position 0 and
            // b WAITING_TOP+1 at position 1; if a name repeats, its later index wins.
            normalizedWaiting.forEachIndexed { index, adUnitName ->
                val key = requestKeyOf(adType, adUnitName) ?: return@forEachIndexed
                queueStateMap[key] = applyLockStatusLocked(
                    QueueState(
                        adType = adType,
                        requestKey = key,
                        adUnitName = adUnitName,
                        status = waitingStatus(index),
                        position = index
                    )
                )
            }
        }
    }

    @JvmStatic
    fun clearQueueSnapshot() {
        clearQueueSnapshot(null)
    }

    @JvmStatic
    fun clearQueueSnapshot(adType: DGAdType?) {
        synchronized(this) {
            // With a null type, every type is cleared, including "max" units. With a type, its
            // "max" unit is kept. READY and LOCKED states always survive.
            val keysToClear = queueStateMap
                .filterValues { state ->
                    (adType == null || state.adType == adType) &&
                        (adType == null || state.adUnitName != AD_UNIT_NAME_MAX) &&
                        state.status != DGAdQueueStatus.READY &&
                        state.status != DGAdQueueStatus.LOCKED
                }
                .keys
                .toList()
            keysToClear.forEach { key ->
                queueStateMap[key]?.let { state ->
                    queueStateMap[key] = state.copy(
                        status = DGAdQueueStatus.NOT_IN_QUEUE, // 未在队列
                        position = QUEUE_POSITION_NONE
                    )
                }
            }
        }
    }

    @JvmStatic
    fun markQueueNotInQueue(adType: DGAdType?, adUnitName: String?) {
        // Overwrites the state without checking lock flags, so a locked unit shows NOT_IN_QUEUE
        // until a later update applies its lock flag again.
        val key = requestKeyOf(adType, adUnitName) ?: return
        if (adType == null || adUnitName.isNullOrBlank()) return
        synchronized(this) {
            queueStateMap[key] = QueueState(
                adType = adType,
                requestKey = key,
                adUnitName = adUnitName,
                status = DGAdQueueStatus.NOT_IN_QUEUE, // 未在队列
                position = QUEUE_POSITION_NONE
            )
        }
    }

    @JvmStatic
    fun updateQueueLockStatus(adType: DGAdType?, adUnitName: String?, locked: Boolean) {
        // The lock flag is saved even if the unit has no queue state yet, and it takes effect when
        // a state is created later.
        val key = requestKeyOf(adType, adUnitName) ?: return
        if (adUnitName.isNullOrBlank()) return
        synchronized(this) {
            if (locked) {
                queueLockStatusMap[key] = true
            } else {
                queueLockStatusMap.remove(key)
            }
            // Returns inside the synchronized block only after the flag update.
            val current = queueStateMap[key] ?: return
            if (locked) {
                // 锁定时以锁定状态为准。
                queueStateMap[key] = current.copy(
                    status = DGAdQueueStatus.LOCKED, // 锁定
                    position = QUEUE_POSITION_NONE
                )
            } else {
                // 解锁后仅恢复被锁定状态占用的队列项，其他状态保持不变。
                if (current.status == DGAdQueueStatus.LOCKED) {
                    queueStateMap[key] = current.copy(
                        status = DGAdQueueStatus.NOT_IN_QUEUE, // 未在队列
                        position = QUEUE_POSITION_NONE
                    )
                }
            }
        }
    }

    /**
     * One counter map per unit of this type, in first-seen order; the maps hold no ad type field.
     */
    @JvmStatic
    fun snapshotRequestInfo(adType: DGAdType): List<Map<String, Any>> {
        return synchronized(this) {
            statsMap.values
                .filter { it.adType == adType }
                .map { it.toEventParams() }
        }
    }

    @JvmStatic
    fun snapshotQueueInfo(adType: DGAdType, readyAdUnitNames: Collection<String>): List<Map<String, Any>> {
        return synchronized(this) {
            // The caller's ready list is authoritative: stored READY states missing from it are
            // shown as NOT_IN_QUEUE.
            val readySet = readyAdUnitNames
                .filter { it.isNotBlank() }
                .toSet()
            val merged = linkedMapOf<String, QueueState>()

            queueStateMap.values
                .filter { it.adType == adType }
                .forEach { state ->
                    val normalizedState = if (
                        state.status == DGAdQueueStatus.READY &&
                        state.adUnitName !in readySet
                    ) {
                        state.copy(status = DGAdQueueStatus.NOT_IN_QUEUE, position = QUEUE_POSITION_NONE)
                    } else {
                        state
                    }
                    // Lock flags are re-applied here because states stored before a lock change
                    // may not carry it.
                    val lockedState = applyLockStatusLocked(normalizedState)
                    val key = lockedState.adUnitName
                    // States that share an ad unit name collapse into one entry ranked by
                    // mergeQueueState.
                    merged[key] = mergeQueueState(merged[key], lockedState)
                }

            // 确保所有 ready flow 里的广告都有缓存状态记录（兜底）
            readySet.forEach { adUnitName ->
                merged[adUnitName] = QueueState(
                    adType = adType,
                    requestKey = requestKeyOf(adType, adUnitName) ?: adUnitName,
                    adUnitName = adUnitName,
                    status = DGAdQueueStatus.READY, // 缓存中
                    position = QUEUE_POSITION_NONE
                )
            }

            merged.values.map { it.toEventParams() }
        }
    }

    /**
     * Callers pass the request key first and the unit name second. When the unit name is "max",
     * both results become the normalised key, e.g. ("123","max") gives ("max_123","max_123");
     * otherwise the pair is returned as given.
     */
    private fun resolveRequestTracking(adUnitName: String?, fallbackName: String?): Pair<String, String>? {
        if (adUnitName.isNullOrBlank() || fallbackName.isNullOrBlank()) return null
        return if (fallbackName == AD_UNIT_NAME_MAX) {
            val maxAdUnitName = resolveMaxAdUnitName(adUnitName)
            maxAdUnitName to maxAdUnitName
        } else {
            adUnitName to fallbackName
        }
    }

    private fun requestKeyOf(adType: DGAdType?, requestKey: String?): String? {
        // Null, Unknown or blank inputs give null, which makes every caller ignore the event.
        if (adType == null || adType == DGAdType.Unknown || requestKey.isNullOrBlank()) return null
        return "${adType.typeName}|$requestKey"
    }

    /**
     * Stats and request keys share one format, so the persisted store, the counters and the queue
     * map all index the same unit the same way.
     */
    private fun statsKeyOf(adType: DGAdType?, adUnitName: String?): String? = requestKeyOf(adType, adUnitName)

    private fun getStatsLocked(adType: DGAdType, adUnitName: String): MutableRequestStats {
        // The non-null assertion holds because every caller has already passed requestKeyOf with
        // the same type and a non-blank name.
        val key = statsKeyOf(adType, adUnitName)!!
        return statsMap.getOrPut(key) { MutableRequestStats(adType, adUnitName) }
    }

    private fun consumeDurationLocked(requestKey: String): Long {
        // Removing the entry makes a second result for the same start report 0. Clamping to 0
        // guards against the clock moving backwards.
        val start = requestStartTimeMap.remove(requestKey) ?: return 0L
        return (System.currentTimeMillis() - start).coerceAtLeast(0L)
    }

    /**
     * Read-modify-write of the whole stored array; the caller holds the lock so concurrent
     * failures do not lose updates.
     */
    private fun recordStartupFailureLocked(adType: DGAdType, adUnitName: String, duration: Long) {
        if (!shouldTrackStartupFailure(adType)) return
        val key = statsKeyOf(adType, adUnitName) ?: return
        val stats = readStartupFailureStatsLocked()
        val record = stats.getOrPut(key) {
            StartupFailureStats(adType, adUnitName)
        }
        record.failCount += 1
        record.failTotalDuration += duration.coerceAtLeast(0L)
        persistStartupFailureStatsLocked(stats)
    }

    private fun clearStartupFailureLocked(adType: DGAdType, adUnitName: String) {
        if (!shouldTrackStartupFailure(adType)) return
        val key = statsKeyOf(adType, adUnitName) ?: return
        val stats = readStartupFailureStatsLocked()
        if (stats.remove(key) != null) {
            persistStartupFailureStatsLocked(stats)
        }
    }

    private fun clearStartupFailureStatsLocked(records: List<StartupFailureStats>) {
        val stats = readStartupFailureStatsLocked()
        records.forEach { report ->
            val key = statsKeyOf(report.adType, report.adUnitName) ?: return@forEach
            val current = stats[key] ?: return@forEach
            // Fail counts are subtracted, and so is the duration if any failures remain; otherwise
            // the record is removed entirely.
            val remainingFailCount = current.failCount - report.failCount
            if (remainingFailCount > 0) {
                current.failCount = remainingFailCount
                current.failTotalDuration = (current.failTotalDuration - report.failTotalDuration).coerceAtLeast(0L)
            } else {
                stats.remove(key)
            }
        }
        // Writes even when nothing changed, which also drops records with zero or negative counts.
        persistStartupFailureStatsLocked(stats)
    }

    private fun readStartupFailureStatsLocked(): LinkedHashMap<String, StartupFailureStats> {
        val context = appContext ?: return linkedMapOf()
        val raw = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_STARTUP_FAILURE_STATS, null)
            ?: return linkedMapOf()

        val stats = linkedMapOf<String, StartupFailureStats>()
        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Records with an unknown type, a blank name or no failures are skipped rather
                // than failing the whole read.
                val adType = parseAdType(item.optString("ad_type")) ?: continue
                val adUnitName = item.optString("ad_unit_name")
                val key = statsKeyOf(adType, adUnitName) ?: continue
                val failCount = item.optInt("ad_request_fail_count", 0)
                if (failCount <= 0) continue
                stats[key] = StartupFailureStats(
                    adType = adType,
                    adUnitName = adUnitName,
                    failCount = failCount,
                    failTotalDuration = item.optLong("ad_request_fail_total_duration", 0L).coerceAtLeast(0L)
                )
            }
        } catch (exception: Exception) {
            DGAdLog.e("AdRequestCache", "read startup failure stats failed: ${exception.message}")
        }
        return stats
    }

    private fun persistStartupFailureStatsLocked(stats: Map<String, StartupFailureStats>) {
        val context = appContext ?: return
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .apply {
                val array = JSONArray()
                stats.values
                    .filter { it.failCount > 0 && shouldTrackStartupFailure(it.adType) }
                    .forEach { item ->
                        array.put(
                            JSONObject().apply {
                                put("ad_type", item.adType.name)
                                put("ad_unit_name", item.adUnitName)
                                put("ad_request_fail_count", item.failCount)
                                put("ad_request_fail_total_duration", item.failTotalDuration)
                            }
                        )
                    }
                // The key is removed instead of writing an empty array, so readers see null and
                // return early.
                if (array.length() == 0) {
                    remove(KEY_STARTUP_FAILURE_STATS)
                } else {
                    putString(KEY_STARTUP_FAILURE_STATS, array.toString())
                }
            }
            .apply()
    }

    private fun parseAdType(value: String?): DGAdType? {
        if (value.isNullOrBlank()) return null
        // Accepts either the enum name, which persist writes, or the typeName.
        return DGAdType.values().firstOrNull { it.name == value || it.typeName == value }
    }

    private fun shouldTrackStartupFailure(adType: DGAdType?): Boolean {
        // Only rewarded video and interstitial failures are persisted and reported at startup.
        return adType == DGAdType.RewardedVideo || adType == DGAdType.Interstitial
    }

    /**
     * Priority is READY, then REQUESTING, then waiting at the lowest non-negative position, then
     * LOCKED, else the incoming state. The current entry's request key is kept. For example,
     * waiting at 3 merged with waiting at 1 gives waitingStatus(1).
     */
    private fun mergeQueueState(current: QueueState?, incoming: QueueState): QueueState {
        if (current == null) return incoming
        if (current.status == DGAdQueueStatus.READY || incoming.status == DGAdQueueStatus.READY) {
            return current.copy(status = DGAdQueueStatus.READY, position = QUEUE_POSITION_NONE)
        }
        if (current.status == DGAdQueueStatus.REQUESTING || incoming.status == DGAdQueueStatus.REQUESTING) {
            return current.copy(status = DGAdQueueStatus.REQUESTING, position = QUEUE_POSITION_NONE)
        }
        if (current.isWaiting() || incoming.isWaiting()) {
            val position = listOf(current.position, incoming.position)
                .filter { it >= 0 }
                .minOrNull() ?: QUEUE_POSITION_NONE
            return current.copy(status = waitingStatus(position), position = position)
        }
        if (current.status == DGAdQueueStatus.LOCKED || incoming.status == DGAdQueueStatus.LOCKED) {
            return current.copy(status = DGAdQueueStatus.LOCKED, position = QUEUE_POSITION_NONE)
        }
        return incoming
    }

    /**
     * READY is exempt so a cached ad stays reported as cached even while its unit is flagged
     * locked.
     */
    private fun applyLockStatusLocked(state: QueueState): QueueState {
        if (state.status == DGAdQueueStatus.READY) {
            return state
        }
        val locked = queueLockStatusMap[state.requestKey] == true
        return if (locked) {
            state.copy(status = DGAdQueueStatus.LOCKED, position = QUEUE_POSITION_NONE)
        } else {
            state
        }
    }

    /**
     * Index 2 gives WAITING_TOP + 2, and the sentinel -1 clamps to WAITING_TOP.
     */
    private fun waitingStatus(position: Int): Int = DGAdQueueStatus.WAITING_TOP + position.coerceAtLeast(0)

    private data class MutableRequestStats(
        val adType: DGAdType,
        val adUnitName: String,
        var failCount: Int = 0,
        var failTotalDuration: Long = 0L,
        var successCount: Int = 0,
        var successDuration: Long = 0L
    ) {
        // The ad type is left out because callers already group these maps per type.
        fun toEventParams(): Map<String, Any> {
            return mapOf(
                "ad_unit_name" to adUnitName,
                "ad_request_fail_count" to failCount,
                "ad_request_fail_total_duration" to failTotalDuration,
                "ad_request_success_count" to successCount,
                "ad_request_success_duration" to successDuration
            )
        }
    }

    private data class QueueState(
        val adType: DGAdType,
        val requestKey: String,
        val adUnitName: String,
        val status: Int,
        val position: Int
    ) {
        /**
         * Relies on all waiting codes sitting at or above WAITING_TOP and on no other status
         * reaching that range.
         */
        fun isWaiting(): Boolean = status >= DGAdQueueStatus.WAITING_TOP

        fun toEventParams(): Map<String, Any> {
            return mapOf(
                "ad_unit_name" to adUnitName,
                "ad_queue_status" to status
            )
        }
    }

    /**
     * The persisted failure record; failCount and failTotalDuration are mutated in place during
     * the read-modify-write cycles above.
     */
    private data class StartupFailureStats(
        val adType: DGAdType,
        val adUnitName: String,
        var failCount: Int = 0,
        var failTotalDuration: Long = 0L
    ) {
        fun toEventParams(): Map<String, Any> {
            return mapOf(
                "ad_unit_name" to adUnitName,
                "ad_request_fail_count" to failCount,
                "ad_request_fail_total_duration" to failTotalDuration
            )
        }
    }
}
