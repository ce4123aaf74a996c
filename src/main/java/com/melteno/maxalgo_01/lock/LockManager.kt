/*
 * Decides whether tiered ad slots (h1, h2, m1, l1) may send requests, using three locks (H2, M1,
 * L1) kept in memory and saved through AlgoStateStore. Call initialize first: it restores saved
 * lock states, releases expired locks and announces any lock still set. Before each request,
 * canRequest checks only the locks that the slot's tier depends on. After each final result,
 * onRequestFinished updates per-slot consecutive failure counts and rolling windows, re-evaluates
 * every lock, saves the states and logs framed tables. A lock is set when two adjacent slots both
 * reach their failure thresholds. It is released when its window's fill rate recovers or its lock
 * time runs out, and each change is reported through onLockStateChanged.
 */
package com.melteno.maxalgo_01.lock

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.config.AlgoLockConfig
import com.melteno.maxalgo_01.model.AlgoAdUnit
import com.melteno.maxalgo_01.model.AlgoLockType
import com.melteno.maxalgo_01.model.RequestResult
import com.melteno.maxalgo_01.storage.AlgoStateStore
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 智能锁管理器。
 *
 * 调用方只需要在发起请求前查一次 [canRequest]，在拿到最终广告结果后调一次 [onRequestFinished]。
 */
class LockManager(
    val config: AlgoLockConfig = AlgoLockConfig(),
    private val stateStore: AlgoStateStore = AlgoStateStore(),
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val adUnits: List<AlgoAdUnit> = emptyList(),
    private val onLockStateChanged: (AlgoLockSnapshot) -> Unit = {}
) {

    // Seeded with one unlocked state for every AlgoLockType. restore() only overwrites entries and
    // nothing removes them, so the getValue calls below cannot fail for a known type.
    private val lockStateByType: MutableMap<AlgoLockType, AlgoLockState> = AlgoLockType.entries
        .associateWith { lockType -> AlgoLockState(lockType = lockType) }
        .toMutableMap()
    // Consecutive non-filled results per slot key; a missing key means zero. Only lock states are
    // saved, so these counts start empty in each process.
    private val continuousFailCountBySlot = mutableMapOf<String, Int>()
    // Per-slot result windows used only to count fills for lock snapshots; like the failure
    // counts, they are kept in memory only.
    private val requestWindowBySlot = mutableMapOf<String, FillRateWindow>()
    // Set by initialize and prepended to log headers; a blank value adds no prefix.
    private var logAdTypeName: String = ""

    /**
     * 根据缓存状态初始化当前会话的内存态。
     *
     * 会把可恢复的锁状态从缓存载入内存，再立即执行一次过期扫描，避免已经超期的锁
     * 在本次进程内残留。
     */
    fun initialize(adTypeName: String = "", cacheUpperLimit: String = "") {
        this.logAdTypeName = adTypeName
        // Restored entries replace the seeded defaults per lock type, and their number is logged
        // as the restored count.
        val restoredStates = stateStore.restore()
        restoredStates.forEach { (lockType, lockState) ->
            lockStateByType[lockType] = lockState
        }
        // Runs before the initial snapshot is published, so a lock that expired while the process
        // was down is sent as a RESTART event and is not reported as STOP.
        refreshExpiredLocks(isInitialSnapshot = true)
        // Together with the expiry scan above, this can send both a RESTART event for an expired
        // lock and a STOP event for a lock that is still set.
        publishInitialLockSnapshotIfNeeded()
        DGAdLog.d(
            TAG,
            frameLog(
                initialStateLogLines(
                    adTypeName = adTypeName,
                    restoredCount = restoredStates.size,
                    cacheUpperLimit = cacheUpperLimit
                )
            )
        )
    }

    /**
     * 发广告前调用，决定当前槽位是否允许继续请求。
     */
    fun canRequest(adUnit: AlgoAdUnit): Boolean {
        // When disabled, every slot is allowed, and no expiry scan, save or callback happens.
        if (!config.enabled) {
            return true
        }
        // Lets a lock whose time has passed stop blocking on this call; this may save state and
        // fire a RESTART callback.
        refreshExpiredLocks()
        // 只要当前槽位命中了任意一个层级锁，本次就直接禁止请求。
        return requiredLocks(adUnit).none { lockType -> lockStateByType[lockType]?.locked == true }
    }

    /**
     * 广告请求完成后调用，把本次最终填充结果记入对应槽位内存态。
     */
    fun onRequestFinished(adUnit: AlgoAdUnit, result: RequestResult) {
        if (!config.enabled) {
            return
        }
        // Counts must be updated before evaluateLocks, because shouldLock reads them.
        updateContinuousFailCount(adUnit, result)
        updateRequestWindow(adUnit, result)
        // Only h2, m1 and l1 feed a lock window, so the window log appears only for those slots.
        updateFillRateWindow(adUnit, result)?.let { lockType ->
            DGAdLog.d(
                TAG,
                rollingWindowLogBlock(
                    adTypeName = logAdTypeName,
                    triggerSlot = adUnit.key,
                    result = result,
                    changedLockType = lockType
                )
            )
        }
        // If this evaluation sets a lock, the window result appended just above is dropped,
        // because locking replaces the window with an empty one.
        evaluateLocks()
        // Saved after evaluation, so the stored states include any lock change made by this
        // result.
        persistStates()
        DGAdLog.d(
            TAG,
            stateUpdateLogBlock(
                adTypeName = logAdTypeName,
                triggerSlot = adUnit.key,
                result = result
            )
        )
    }

    /**
     * 根据广告位层级，决定该槽位在发起请求前需要检查哪些锁。
     */
    private fun requiredLocks(adUnit: AlgoAdUnit): List<AlgoLockType> {
        // Example: h1 is blocked by any of H2, M1 or L1; h2 or any other key starting with "h"
        // only by M1 or L1; keys starting with "m" only by L1; l1 and any other key are never
        // blocked. The prefix checks are case-sensitive.
        return when {
            adUnit.key == KEY_H1 -> listOf(AlgoLockType.H2, AlgoLockType.M1, AlgoLockType.L1)
            adUnit.key.startsWith("h") -> listOf(AlgoLockType.M1, AlgoLockType.L1)
            adUnit.key.startsWith("m") -> listOf(AlgoLockType.L1)
            else -> emptyList()
        }
    }

    /**
     * 更新当前广告位在会话期间的连续请求失败计数：
     * 只要本次最终结果不是成功填充，就认为该广告位的请求失败，对应槽位计数递增，
     * 若最终成功填充则立即移除计数，用于驱动对应锁的上锁条件。
     */
    private fun updateContinuousFailCount(adUnit: AlgoAdUnit, result: RequestResult) {
        // Any result other than FILLED counts as a failure. For example, two non-filled results
        // followed by a FILLED result take the count from 2 back to absent.
        if (result == RequestResult.FILLED) {
            continuousFailCountBySlot.remove(adUnit.key)
            return
        }
        continuousFailCountBySlot[adUnit.key] = (continuousFailCountBySlot[adUnit.key] ?: 0) + 1
    }

    /**
     * 把本次广告位请求结果追加到该广告位的请求结果窗口，用于构建锁状态快照。
     */
    private fun updateRequestWindow(adUnit: AlgoAdUnit, result: RequestResult) {
        // The window returned by append is stored back; a slot's first result starts from an empty
        // window.
        requestWindowBySlot[adUnit.key] =
            (requestWindowBySlot[adUnit.key] ?: FillRateWindow()).append(result)
    }

    /**
     * 把本次结果追加到当前广告位负责维护的锁窗口里。
     *
     * 只有 h2/m1/l1 维护对应锁的滚动窗口，其余广告位返回 null。
     */
    private fun updateFillRateWindow(adUnit: AlgoAdUnit, result: RequestResult): AlgoLockType? {
        // Slots without a lock window (such as h1) change no lock state here.
        val lockType = fillRateLockType(adUnit.key) ?: return null
        val current = lockStateByType.getValue(lockType)
        lockStateByType[lockType] = current.copy(
            fillRateWindow = current.fillRateWindow.append(result)
        )
        return lockType
    }

    /**
     * 统一处理所有锁的上锁/解锁判断。
     *
     * 每次广告结果进入后都会重新执行，保证锁状态能立即反映最新的连续失败次数和滚动填充率。
     */
    private fun evaluateLocks() {
        // Locks are visited in entry order. When unlockFailReset is on, unlocking one lock clears
        // slots it shares with the next lock (H2 and M1 both use h2; M1 and L1 both use m1), and a
        // lock evaluated later in the same pass sees the lowered counts.
        AlgoLockType.entries.forEach { lockType ->
            val current = lockStateByType.getValue(lockType)
            if (current.locked) {
                // 解锁允许“填充率达标”和“锁定时间到期”两者任意满足即可解除。
                if (shouldUnlock(lockType, current)) {
                    // The reason is "unlock" whether the fill rate or the elapsed time caused it.
                    // The else-if keeps a lock that was just released from being set again in the
                    // same pass.
                    setLockState(lockType = lockType, locked = false, reason = "unlock")
                }
            } else if (shouldLock(lockType)) {
                // Locking stamps the current time and empties this lock's fill-rate window, so
                // recovery is judged only on results received after the lock.
                setLockState(lockType = lockType, locked = true, reason = "fail_threshold")
            }
        }
    }

    /**
     * 扫描所有已上锁项是否达到 lockTime，若达到则解除；开启 unlockFailReset 时同时清空相关槽位连续失败次数。
     *
     * [isInitialSnapshot] 为 true 时表示本次解锁来自 [initialize] 阶段（缓存数据载入后
     * 立即执行的首次扫描），回调 payload 中 isInitialSnapshot 也会随之置 true。
     */
    private fun refreshExpiredLocks(isInitialSnapshot: Boolean = false) {
        // Only time expiry is checked here; fill-rate recovery is checked only in evaluateLocks
        // after a result arrives.
        if (!config.enabled) {
            return
        }
        var changed = false
        AlgoLockType.entries.forEach { lockType ->
            val current = lockStateByType.getValue(lockType)
            if (!current.locked) {
                return@forEach
            }
            if (!isLockTimeExpired(lockType, current)) {
                return@forEach
            }
            changed = true
            setLockState(lockType = lockType, locked = false, reason = "time_expired", isInitialSnapshot = isInitialSnapshot)
        }
        // State is saved only when at least one lock was released, so an idle canRequest does not
        // write to the store.
        if (changed) {
            persistStates()
        }
    }

    /**
     * 判断指定锁当前是否满足上锁条件。
     */
    private fun shouldLock(lockType: AlgoLockType): Boolean {
        // Example: if h1LockH1FailThreshold is 3 and h1LockH2FailThreshold is 2, counts h1=3 and
        // h2=2 set H2, while h1=3 and h2=1 do not. A threshold of 0 or below is met even when the
        // slot has no failures.
        return when (lockType) {
            // H2 锁：h1 与 h2 的连续失败次数都达到阈值。
            AlgoLockType.H2 -> isFailureAtLeast(KEY_H1, config.h1LockH1FailThreshold) &&
                isFailureAtLeast(KEY_H2, config.h1LockH2FailThreshold)
            // M1 锁：h2 与 m1 的连续失败次数都达到阈值。
            AlgoLockType.M1 -> isFailureAtLeast(KEY_H2, config.h2LockH2FailThreshold) &&
                isFailureAtLeast(KEY_M1, config.h2LockM1FailThreshold)
            // L1 锁：m1 与 l1 的连续失败次数都达到阈值。
            AlgoLockType.L1 -> isFailureAtLeast(KEY_M1, config.m1LockM1FailThreshold) &&
                isFailureAtLeast(KEY_L1, config.m1LockL1FailThreshold)
        }
    }

    /**
     * 判断指定锁当前是否满足解锁条件。
     *
     * 解锁条件（满足任意一条即可解除锁定）：
     * 1. 滚动窗口填充率大于该层级配置的 fillRate 阈值；
     * 2. 锁存在时间达到该层级配置的禁用有效时间 (lockTime，小时)。
     */
    private fun shouldUnlock(lockType: AlgoLockType, lockState: AlgoLockState): Boolean {
        // The fill-rate check runs first; the time check runs only if the fill rate has not
        // recovered.
        return isFillRateRecovered(lockType, lockState) || isLockTimeExpired(lockType, lockState)
    }

    /**
     * 条件1：判断滚动窗口填充率是否已大于该层级配置的解锁阈值。
     *
     * 样本不足时不触发。
     */
    private fun isFillRateRecovered(lockType: AlgoLockType, lockState: AlgoLockState): Boolean {
        val window = lockState.fillRateWindow
        // The window is emptied when the lock is set, so the required samples must all arrive
        // after locking.
        if (!window.hasEnoughSamples()) return false
        val threshold = fillRateThreshold(lockType)
        // The comparison is strict: a fill rate exactly equal to the threshold keeps the lock.
        return window.fillRate() > threshold
    }

    /**
     * 条件2：判断该锁项是否已存在超过当前层级配置的 lockTime。
     *
     * 用已记录的 [AlgoLockState.lockedAtMillis] 与当前时间的差值和该层级的 lockTimeHours 比较，
     * 达到即满足解锁条件；lockTimeHours 或 lockedAtMillis 不大于 0 时不触发。
     */
    private fun isLockTimeExpired(lockType: AlgoLockType, lockState: AlgoLockState): Boolean {
        val hours = lockTimeHours(lockType)
        // A lock set with lockedAtMillis 0, such as through setLocked(false) or a stored state
        // without a time, never expires by time.
        if (hours <= 0 || lockState.lockedAtMillis <= 0L) return false
        // Example: 2 hours is 7,200,000 ms, so a lock stamped at T expires at any check where the
        // clock reads T + 7,200,000 or later. If the clock moves backwards, elapsed is negative
        // and the lock stays set.
        val lockDuration = TimeUnit.HOURS.toMillis(hours.toLong())
        val elapsed = currentTimeMillis() - lockState.lockedAtMillis
        return elapsed >= lockDuration
    }

    /**
     * 判断指定广告位连续失败次数是否达到阈值。
     */
    private fun isFailureAtLeast(slot: String, threshold: Int): Boolean {
        // A slot with no recorded failure counts as 0.
        return (continuousFailCountBySlot[slot] ?: 0) >= threshold
    }

    /**
     * 获取指定锁对应的解锁填充率阈值。
     */
    private fun fillRateThreshold(lockType: AlgoLockType): Double {
        return when (lockType) {
            AlgoLockType.H2 -> config.h2FillRate
            AlgoLockType.M1 -> config.m1FillRate
            AlgoLockType.L1 -> config.l1FillRate
        }
    }

    /**
     * 获取指定锁的禁用有效时间（小时）；0 视为不生效。
     * lockTime 数值越大表示锁停留时间越久，也即“禁用有效时间”越久。
     */
    private fun lockTimeHours(lockType: AlgoLockType): Int {
        return when (lockType) {
            AlgoLockType.H2 -> config.h2LockTimeHours
            AlgoLockType.M1 -> config.m1LockTimeHours
            AlgoLockType.L1 -> config.l1LockTimeHours
        }
    }

    /**
     * 当前广告位应该维护哪一条锁的滚动窗口。
     */
    private fun fillRateLockType(adUnitKey: String): AlgoLockType? {
        // The match is exact, unlike the prefix matching in requiredLocks.
        return when (adUnitKey) {
            KEY_H2 -> AlgoLockType.H2
            KEY_M1 -> AlgoLockType.M1
            KEY_L1 -> AlgoLockType.L1
            else -> null
        }
    }

    /**
     * 更新某条锁的运行时状态，并在状态真正发生变化时记录日志。
     *
     * - 上锁时记录 lockedAtMillis，并清空该锁的滚动填充率窗口；
     * - 解锁时 lockedAtMillis 归零并保留滚动窗口，若开启 unlockFailReset 则清空关联广告位的连续失败次数。
     */
    private fun setLockState(lockType: AlgoLockType, locked: Boolean, reason: String, isInitialSnapshot: Boolean = false) {
        val current = lockStateByType.getValue(lockType)
        // Setting the same state again does nothing, so no callback, log or fail-count reset
        // happens.
        if (current.locked == locked) {
            return
        }
        // The summaries are taken before the change, so the log shows the counts and state as they
        // were before this change.
        val relatedFailCounts = failCountSummary(lockType)
        val oldState = lockStateSummary(current)
        // This flag only decides whether the clearing log is written; the window is replaced on
        // every lock, even when it is already empty.
        val resetFillRateWindow = locked && current.fillRateWindow.results.isNotEmpty()
        val newState = current.copy(
            locked = locked,
            lockedAtMillis = if (locked) currentTimeMillis() else 0L,
            fillRateWindow = if (locked) FillRateWindow() else current.fillRateWindow
        )
        lockStateByType[lockType] = newState
        if (resetFillRateWindow) {
            DGAdLog.d(
                TAG,
                rollingWindowLogBlock(
                    adTypeName = logAdTypeName,
                    action = "清理",
                    triggerSlot = fillRateSlot(lockType),
                    changedLockType = lockType,
                    reason = reason
                )
            )
        }
        // The counts are cleared before the callback, so the snapshot already shows the reset
        // failures.
        if (!locked && config.unlockFailReset) {
            clearRelatedFailCounts(lockType)
        }
        notifyLockStateChanged(lockType = lockType, locked = locked, isInitialSnapshot = isInitialSnapshot)
        DGAdLog.d(TAG, "锁状态变化, lock=$lockType, locked=$locked, reason=$reason, relatedFailCounts=$relatedFailCounts, oldState=$oldState")
    }

    /**
     * 锁状态发生变化后对外发出通知，payload 来自 [buildLockSnapshot]。
     *
     * isInitialSnapshot=true 仅用于 [initialize] 阶段由缓存恢复后触发的"初始化锁状态"事件。
     */
    private fun notifyLockStateChanged(lockType: AlgoLockType, locked: Boolean, isInitialSnapshot: Boolean = false) {
        // With no ad units configured, no snapshot is built and the listener is never called.
        if (adUnits.isEmpty()) {
            return
        }
        val snapshot = buildLockSnapshot(if (locked) AlgoLockAction.STOP else AlgoLockAction.RESTART, lockType, isInitialSnapshot)
        // Listener exceptions are caught and logged, so lock evaluation and the following save
        // still complete.
        try {
            onLockStateChanged(snapshot)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "锁状态变化事件回调异常, lock=$lockType, error=${e.message ?: ""}")
        }
    }

    /**
     * 初始化后若存在已上锁的项，以第一条已上锁的锁发出一次 STOP 的初始化快照通知。
     */
    private fun publishInitialLockSnapshotIfNeeded() {
        if (!config.enabled || adUnits.isEmpty()) {
            return
        }
        // Only the first locked type in entry order is named in the event; other locks still show
        // through each unit's statusBool.
        val lockedType = AlgoLockType.entries.firstOrNull { lockType ->
            lockStateByType[lockType]?.locked == true
        } ?: return
        val snapshot = buildLockSnapshot(AlgoLockAction.STOP, lockedType, isInitialSnapshot = true)
        try {
            onLockStateChanged(snapshot)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "初始化锁状态事件回调异常, lock=$lockedType, error=${e.message ?: ""}")
        }
    }

    /**
     * 构建锁状态变化时对外通知的 payload。
     *
     * 包含：
     * - [action]：本次事件类型，STOP 表示上锁、RESTART 表示解锁；
     * - [changedLockType]：触发本次事件的具体锁项；
     * - 广告类型（取第一个广告位的 format，缺省为 Unknown）；
     * - 每个广告位当前的连续失败次数、请求窗口内的填充次数，以及在现有锁状态下是否仍允许请求。
     */
    private fun buildLockSnapshot(action: AlgoLockAction, changedLockType: AlgoLockType, isInitialSnapshot: Boolean = false): AlgoLockSnapshot {
        val firstUnit = adUnits.firstOrNull()
        // Callers return early when adUnits is empty, so Unknown is used only when the first
        // unit's format is null.
        val adType = firstUnit?.format ?: DGAdType.Unknown
        val slotStatuses = adUnits.map { unit ->
            val window = requestWindowBySlot[unit.key] ?: FillRateWindow()
            // Failures are the current consecutive count, but fills are counted across the request
            // window, so the two numbers can come from different spans of results.
            val consecutiveFailCount = continuousFailCountBySlot[unit.key] ?: 0
            val fillCount = window.results.count { result -> result == RequestResult.FILLED }
            AlgoLockUnitSnapshot(
                adUnit = unit,
                failures = consecutiveFailCount,
                fills = fillCount,
                statusBool = isAllowedByCurrentLocks(unit)
            )
        }
        return AlgoLockSnapshot(
            action = action,
            changedLockType = changedLockType,
            adType = adType,
            units = slotStatuses,
            isInitialSnapshot = isInitialSnapshot
        )
    }

    /**
     * 把该层级关联广告位的连续失败次数一起清空，避免同一统计口径立即再次把对应锁顶上去。
     */
    private fun clearRelatedFailCounts(lockType: AlgoLockType) {
        // Removing the keys makes the counts read as 0 everywhere.
        relatedFailSlots(lockType).forEach { slot ->
            continuousFailCountBySlot.remove(slot)
        }
    }

    /**
     * 返回某条锁关联的广告位：解锁或手动设锁时清空这些广告位的连续失败次数，日志中也按这些广告位汇总。
     */
    private fun relatedFailSlots(lockType: AlgoLockType): List<String> {
        // These are the same slot pairs whose thresholds shouldLock checks.
        return when (lockType) {
            AlgoLockType.H2 -> listOf(KEY_H1, KEY_H2)
            AlgoLockType.M1 -> listOf(KEY_H2, KEY_M1)
            AlgoLockType.L1 -> listOf(KEY_M1, KEY_L1)
        }
    }

    /**
     * 判断指定广告位在当前锁状态下是否仍允许请求。
     *
     * 供 [buildLockSnapshot] 构造每个广告位的快照时调用。
     *
     * 该实现复用 [requiredLocks] 判断出当前广告位所依赖的锁集合，然后只要任意一条锁处于
     * `locked == true` 状态，即认为该广告位当前不允许请求，返回 false；
     * 否则返回 true，表示当前没有任何阻塞该广告位的锁。
     */
    private fun isAllowedByCurrentLocks(adUnit: AlgoAdUnit): Boolean {
        // Unlike canRequest, this neither checks config.enabled nor releases expired locks, so the
        // snapshot shows the locks exactly as they are held.
        return requiredLocks(adUnit).none { lockType -> lockStateByType[lockType]?.locked == true }
    }

    /**
     * 将当前锁状态持久化到独立缓存。
     */
    private fun persistStates() {
        // Only lock states (flag, lock time, fill-rate window) are handed to the store.
        stateStore.save(lockStateByType)
    }

    /**
     * 锁相关统一日志块（日志名：锁状态更新）。
     *
     * 由 [onRequestFinished] 在广告位请求完成后触发。
     */
    internal fun stateUpdateLogBlock(
        adTypeName: String = "",
        triggerSlot: String = "",
        result: RequestResult? = null
    ): String {
        return frameLog(
            stateUpdateLogLines(
                adTypeName = adTypeName,
                triggerSlot = triggerSlot,
                result = result
            )
        )
    }

    /**
     * 滚动窗口相关统一日志块（日志名：滚动窗口更新/清理）。
     *
     * 由以下两个时机触发：
     * - [onRequestFinished]：广告位请求完成后窗口得以刷新；
     * - [setLockState]：上锁时清空了非空的滚动窗口。
     */
    internal fun rollingWindowLogBlock(
        adTypeName: String = "",
        action: String = "更新",
        triggerSlot: String = "",
        result: RequestResult? = null,
        changedLockType: AlgoLockType? = null,
        reason: String = ""
    ): String {
        return frameLog(
            rollingWindowLogLines(
                adTypeName = adTypeName,
                action = action,
                triggerSlot = triggerSlot,
                result = result,
                changedLockType = changedLockType,
                reason = reason
            )
        )
    }

    // Builds a header, then one line per lock, numbered from 1 in entry order; header parts are
    // skipped when blank or null.
    private fun rollingWindowLogLines(
        adTypeName: String,
        action: String,
        triggerSlot: String,
        result: RequestResult?,
        changedLockType: AlgoLockType?,
        reason: String
    ): List<String> {
        val prefix = logPrefix(adTypeName)
        val headerLine = buildString {
            append(prefix)
            append("滚动窗口")
            append(action)
            if (triggerSlot.isNotBlank()) {
                append(" 触发广告位: ")
                append(triggerSlot)
            }
            if (result != null) {
                append(" 请求结果: ")
                append(result)
            }
            if (changedLockType != null) {
                append(" 更新窗口: ")
                append(changedLockType)
            }
            if (reason.isNotBlank()) {
                append(" 原因: ")
                append(reason)
            }
        }
        // Every lock's window is listed, not only the one that changed, so each log shows all
        // three windows side by side.
        val lockLines = AlgoLockType.entries.mapIndexed { index, lockType ->
            rollingWindowLine(index + 1, lockType)
        }
        return listOf(headerLine) + lockLines
    }

    // The slot shown is the one whose results feed this lock's window, as in fillRateLockType.
    private fun rollingWindowLine(index: Int, lockType: AlgoLockType): String {
        val window = lockStateByType.getValue(lockType).fillRateWindow
        val filledCount = window.results.count { it == RequestResult.FILLED }
        // Every result other than FILLED is counted as unfilled.
        val unfilledCount = window.results.size - filledCount
        val slot = fillRateSlot(lockType)
        val windowSize = window.results.size
        return "序号: $index 窗口类型: $lockType 统计广告位: $slot 窗口大小: $windowSize " +
            "填充次数: $filledCount 未填充次数: $unfilledCount " +
            "填充率: ${formatPercent(window.fillRate())} 最近结果: ${formatResults(window)}"
    }

    // Same layout as the rolling window block, but each line shows lock flags and failure counts.
    private fun stateUpdateLogLines(
        adTypeName: String,
        triggerSlot: String,
        result: RequestResult?
    ): List<String> {
        val prefix = logPrefix(adTypeName)
        val headerLine = buildString {
            append(prefix)
            append("锁状态更新")
            if (triggerSlot.isNotBlank()) {
                append(" 触发广告位: ")
                append(triggerSlot)
            }
            if (result != null) {
                append(" 请求结果: ")
                append(result)
            }
        }
        val lockLines = AlgoLockType.entries.mapIndexed { index, lockType ->
            lockUpdateStateLine(index + 1, lockType)
        }
        return listOf(headerLine) + lockLines
    }

    // Locked is shown as 1 or 0; "own" failures come from the lock's window slot and "parent"
    // failures from the tier above it.
    private fun lockUpdateStateLine(index: Int, lockType: AlgoLockType): String {
        val lockState = lockStateByType.getValue(lockType)
        return "序号: $index 锁类型: $lockType " +
            "当前状态: ${lockState.locked.toIntFlag()} " +
            "连续失败次数: ${failCount(lockType)} " +
            "上一层连续失败次数: ${parentFailCount(lockType)} " +
            "填充率: ${formatPercent(lockState.fillRateWindow.fillRate())}"
    }

    /**
     * 锁相关统一日志块（日志名：锁管理器 初始化状态）。
     *
     * 仅在 [initialize] 中使用一次，打印缓存恢复后的锁初始状态。
     */
    internal fun initialStateLogLines(
        adTypeName: String = "",
        restoredCount: Int = 0,
        cacheUpperLimit: String = ""
    ): List<String> {
        val prefix = logPrefix(adTypeName)
        val headerLine = buildString {
            append(prefix)
            append("锁管理器")
            append(" 锁开关: ")
            append(config.enabled.toIntFlag())
            append(" 恢复锁数量: ")
            append(restoredCount)
            if (cacheUpperLimit.isNotBlank()) {
                append(" 缓存上限: ")
                append(cacheUpperLimit)
            }
        }
        // Unlike the other blocks, each lock line here also carries the ad type prefix.
        val lockLines = AlgoLockType.entries.mapIndexed { index, lockType ->
            lockInitialStateLine(prefix, index + 1, lockType)
        }
        return listOf(headerLine) + lockLines
    }

    private fun lockInitialStateLine(prefix: String, index: Int, lockType: AlgoLockType): String {
        val lockState = lockStateByType.getValue(lockType)
        return prefix +
            "锁序号: $index 锁类型: $lockType " +
            "锁状态: ${lockState.locked.toIntFlag()} " +
            "配置填充率: ${formatPercent(fillRateThreshold(lockType))} " +
            "配置失败次数: ${failThreshold(lockType)} " +
            "配置上一级失败次数: ${parentFailThreshold(lockType)} " +
            "禁用有效时间: ${lockTimeHours(lockType)}"
    }

    private fun statesSummary(): String {
        return AlgoLockType.entries.joinToString(prefix = "[", postfix = "]") { lockType ->
            lockStateSummary(lockStateByType.getValue(lockType))
        }
    }

    // Used by setLockState to log the state as it was before a change.
    private fun lockStateSummary(lockState: AlgoLockState): String {
        return "{lock=${lockState.lockType},locked=${lockState.locked},lockedAt=${lockState.lockedAtMillis}," +
            "windowSize=${lockState.fillRateWindow.results.size},fillRate=${lockState.fillRateWindow.fillRate()}}"
    }

    // Example: for H2 with h1 at 3 and no h2 entry, this yields "{h1=3,h2=0}".
    private fun failCountSummary(lockType: AlgoLockType): String {
        return relatedFailSlots(lockType).joinToString(prefix = "{", postfix = "}") { slot ->
            "$slot=${continuousFailCountBySlot[slot] ?: 0}"
        }
    }

    /**
     * 当前锁自身失败次数。
     */
    private fun failCount(lockType: AlgoLockType): Int {
        // The lock's own slot is the one that feeds its fill-rate window: h2 for H2, m1 for M1, l1
        // for L1.
        return when (lockType) {
            AlgoLockType.H2 -> continuousFailCountBySlot[KEY_H2] ?: 0
            AlgoLockType.M1 -> continuousFailCountBySlot[KEY_M1] ?: 0
            AlgoLockType.L1 -> continuousFailCountBySlot[KEY_L1] ?: 0
        }
    }

    /**
     * 上一层失败次数。
     */
    private fun parentFailCount(lockType: AlgoLockType): Int {
        // The parent is the tier above: h1 for H2, h2 for M1, m1 for L1, matching the first slot
        // checked in shouldLock.
        return when (lockType) {
            AlgoLockType.H2 -> continuousFailCountBySlot[KEY_H1] ?: 0
            AlgoLockType.M1 -> continuousFailCountBySlot[KEY_H2] ?: 0
            AlgoLockType.L1 -> continuousFailCountBySlot[KEY_M1] ?: 0
        }
    }

    /**
     * 获取当前锁自身配置的失败次数。
     */
    private fun failThreshold(lockType: AlgoLockType): Int {
        // These are the second thresholds checked in shouldLock for each lock.
        return when (lockType) {
            AlgoLockType.H2 -> config.h1LockH2FailThreshold
            AlgoLockType.M1 -> config.h2LockM1FailThreshold
            AlgoLockType.L1 -> config.m1LockL1FailThreshold
        }
    }

    /**
     * 获取上一层配置的失败次数。
     */
    private fun parentFailThreshold(lockType: AlgoLockType): Int {
        // These are the first thresholds checked in shouldLock for each lock.
        return when (lockType) {
            AlgoLockType.H2 -> config.h1LockH1FailThreshold
            AlgoLockType.M1 -> config.h2LockH2FailThreshold
            AlgoLockType.L1 -> config.m1LockM1FailThreshold
        }
    }

    // Inverse of fillRateLockType: the slot whose results fill each lock's window.
    private fun fillRateSlot(lockType: AlgoLockType): String {
        return when (lockType) {
            AlgoLockType.H2 -> KEY_H2
            AlgoLockType.M1 -> KEY_M1
            AlgoLockType.L1 -> KEY_L1
        }
    }

    // The trailing space keeps the prefix from running into the following text.
    private fun logPrefix(adTypeName: String): String {
        return if (adTypeName.isBlank()) "" else "$adTypeName "
    }

    /**
     * 把 0~1 的比例值格式化为 0~100 的百分数，精确到小数点后 6 位。
     * 例：0.625 -> "62.500000"
     */
    private fun formatPercent(value: Double): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example,
        // 1.0 gives "100.000000".
        return "%.6f".format(Locale.US, value * 100)
    }

    private fun formatResults(window: FillRateWindow): String {
        return window.results.joinToString(separator = ",", prefix = "[", postfix = "]")
    }

    /**
     * 把多行日志包裹在统一的边框中，形如：
     * ```
     * +------+
     * | line1 |
     * | line2 |
     * +------+
     * ```
     */
    private fun frameLog(lines: List<String>): String {
        // The border is 96 dashes between two plus signs. Lines are not padded, so the right edge
        // of longer or shorter lines does not match the border.
        val border = "+${"-".repeat(LOG_FRAME_WIDTH)}+"
        val body = lines.joinToString(separator = "\n") { line -> "| $line |" }
        return "$border\n$body\n$border"
    }

    // Renders flags as 1 or 0 in logs.
    private fun Boolean.toIntFlag(): Int = if (this) 1 else 0

    /**
     * 供单测或调试模式使用的锁状态读取能力。
     */
    internal fun isLocked(lockType: AlgoLockType): Boolean {
        // Reads the in-memory state as it is, without releasing expired locks first.
        return lockStateByType[lockType]?.locked == true
    }

    /**
     * 供单测或特殊调试流程使用的手动设锁能力。
     *
     * 上锁时把 lockedAtMillis 记为当前时间，使 lockTime 到期解锁能正常生效；
     * 同时清空该锁关联广告位的连续失败次数。
     */
    internal fun setLocked(lockType: AlgoLockType, locked: Boolean) {
        // The whole state is replaced, so the existing fill-rate window is dropped and
        // AlgoLockState's defaults are used for fields not passed. This path skips setLockState,
        // so it sends no callback, writes no log and does not save the state.
        lockStateByType[lockType] =
            AlgoLockState(
                lockType = lockType,
                locked = locked,
                lockedAtMillis = if (locked) currentTimeMillis() else 0L
            )

        // Counts are cleared for both locking and unlocking, whatever unlockFailReset is set to.
        clearRelatedFailCounts(lockType)
    }

    companion object {
        private const val TAG = "LockManager"
        /**
         * Keys are compared exactly in fillRateLockType and for h1 in requiredLocks; other tiers
         * are matched by their first letter.
         */
        private const val KEY_H1 = "h1"
        private const val KEY_H2 = "h2"
        private const val KEY_M1 = "m1"
        private const val KEY_L1 = "l1"
        private const val LOG_FRAME_WIDTH = 96
    }
}
