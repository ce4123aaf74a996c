/*
 * Runs ad loads for one ad type strictly one at a time, drawing from a priority-ordered queue of
 * ad units. start() enqueues units (some after a start delay), and processNext() picks the first
 * queued unit that the cache policy, lock manager and node all allow, calls load() and arms a
 * timeout. Results come back through onRequestFinished(): a fill parks the unit until
 * onCacheConsumed() or onCacheInvalidated(), and anything else schedules a retry with stepped
 * intervals. The key sets, together with the current key and the request and retry tokens, keep a
 * unit from being queued twice and let delayed tasks detect that they are stale. disable() is
 * terminal, and no locking is used on the shared state.
 */
package com.melteno.maxalgo_01.queue

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.ad.AlgoAdNode
import com.melteno.maxalgo_01.cache.TierCachePolicy
import com.melteno.maxalgo_01.lock.LockManager
import com.melteno.maxalgo_01.model.AlgoAdUnit
import com.melteno.maxalgo_01.model.RequestResult

/**
 * 管理同一广告格式的请求队列。
 */
class RequestQueueController(
    private val adUnits: List<AlgoAdUnit>,
    private val adNodes: Map<String, AlgoAdNode>,
    private val tierCachePolicy: TierCachePolicy,
    private val adType: DGAdType,
    private val lockManager: LockManager = LockManager(),
    private val requestQueueObserver: RequestQueueObserver = RequestQueueObserver.NONE
) {

    /**
     * 可自定义延迟任务执行方式和请求超时时间。
     */
    constructor(
        adUnits: List<AlgoAdUnit>,
        adNodes: Map<String, AlgoAdNode>,
        tierCachePolicy: TierCachePolicy,
        adType: DGAdType,
        postDelayedAction: (Long, Runnable) -> Unit,
        requestTimeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
        lockManager: LockManager = LockManager(),
        requestQueueObserver: RequestQueueObserver = RequestQueueObserver.NONE
    ) : this(adUnits, adNodes, tierCachePolicy, adType, lockManager, requestQueueObserver) {
        // These run after the primary constructor's property initializers, so they overwrite the
        // defaults; they must be set before start() because every delayed task goes through
        // postDelayedAction.
        this.postDelayedAction = postDelayedAction
        // A value of zero or less turns the request timeout off entirely (see
        // scheduleRequestTimeout).
        this.requestTimeoutMillis = requestTimeoutMillis
    }

    companion object {
        private const val TAG = "RequestQueueController"

        /** 单个广告请求的兜底超时时间。超时后释放 currentUnitKey，但保留真实回调返回前的结果忽略标记。 */
        private const val REQUEST_TIMEOUT_MILLIS = 60_000L
    }

    /** adUnitKey → 广告单元。 */
    private val unitByKey = adUnits.associateBy { it.key }

    /** 当前等待加载的广告单元队列。 */
    private val requestQueue = mutableListOf<AlgoAdUnit>()

    /** 每个广告单元已经使用到 retryInterval 列表的第几个。 */
    private val retryIndexMap = mutableMapOf<String, Int>()

    /** 已规划启动延迟但还没进入队列的广告单元。 */
    private val pendingStartDelayKeys = mutableSetOf<String>()

    /** 已进行请求重试等待的广告单元。 */
    private val pendingRetryKeys = mutableSetOf<String>()

    /** 已填充且缓存未消费、不允许重复入队的广告单元。 */
    private val filledUnitKeys = mutableSetOf<String>()

    /** 请求超时后仍在等待 loadAd 真实回调返回的广告单元。 */
    private val timedOutUnitKeys = mutableSetOf<String>()

    /** 正在 loadAd 的广告单元。 */
    private var currentUnitKey: String? = null

    /** 当前 loadAd 的请求标识，用于忽略过期的超时任务。 */
    private var currentRequestToken: Long? = null

    /** 单调递增的请求标识生成器。 */
    private var requestTokenSeed = 0L

    /** 单调递增的重试任务标识生成器。 */
    private var retryTokenSeed = 0L

    /** adUnitKey → 当前有效重试任务标识。 */
    private val retryTokenMap = mutableMapOf<String, Long>()

    /** 队列是否已启动。 */
    private var isStarted = false

    /** 队列是否已暂停。 */
    private var isPaused = false

    /** 队列已结束生命周期后不再接受请求、重试或回补。 */
    private var isDisabled = false

    /** 延迟执行任务，默认投递到主线程。 */
    private var postDelayedAction: (Long, Runnable) -> Unit = { delayMillis, runnable ->
        DGAdHandler.postInMain(runnable, delayMillis)
    }

    /** 单个广告请求的兜底超时时间。 */
    private var requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS

    /**
     * 启动队列；已启动时重新扫描可入队的广告单元。
     */
    fun start() {
        // Only disable() changes isDisabled, so once disabled the queue can never be started
        // again.
        if (isDisabled) {
            DGAdLog.d(TAG, "队列已禁用，忽略启动, adType:$adType")
            return
        }
        if (!isStarted) {
            isStarted = true
            // On the first start each unit goes through scheduleStartDelay in priority order; only
            // zero-delay units are already in the queue when the next line logs it.
            requestQueue.clear()
            adUnits.sortedBy { it.priority }.forEach { scheduleStartDelay(it) }
            DGAdLog.d(TAG, "队列初始化, units=${requestQueue.map { it.key }}, adType:$adType")
        } else {
            // A repeated start rescans every unit, and canEnqueue filters out units that are
            // pending, filled, current or already queued.
            enqueueAvailableUnits()
        }
        // Starting also clears a pause, so start() doubles as a resume.
        isPaused = false
        processNext()
    }

    /**
     * 处理请求结果：填充成功后等待缓存消费再回补，否则安排重试。
     */
    fun onRequestFinished(adUnitKey: String, result: RequestResult) {
        if (isDisabled) {
            DGAdLog.d(TAG, "队列已禁用，忽略请求结果, slot=$adUnitKey, result=$result, adType=$adType")
            return
        }

        // The timed-out mark is removed before the check, so a late callback unblocks its unit.
        // Example: A times out and B starts; when A's result arrives, isCurrent is false but
        // isLateTimeoutResult is true, so A's result is applied while B stays current.
        val isCurrent = currentUnitKey == adUnitKey
        val isLateTimeoutResult = timedOutUnitKeys.remove(adUnitKey)
        if (!isCurrent && !isLateTimeoutResult) {
            DGAdLog.d(TAG, "忽略非当前请求结果, current=$currentUnitKey, callback=$adUnitKey, result=$result, adType=$adType")
            return
        }

        val unit = unitByKey[adUnitKey]
        if (unit == null) {
            // An unknown key can still pass the check above when it matches currentUnitKey, so the
            // in-flight slot is released before moving on.
            if (isCurrent) {
                currentUnitKey = null
                currentRequestToken = null
            }
            processNext()
            return
        }

        if (isCurrent) {
            currentUnitKey = null
            currentRequestToken = null
        }
        lockManager.onRequestFinished(unit, result)

        // A fill cancels any pending retry and resets the retry index, so a later failure starts
        // again from the first interval. filledUnitKeys then blocks re-enqueueing until the cache
        // is consumed or invalidated.
        if (result == RequestResult.FILLED) {
            cancelPendingRetry(adUnitKey)
            retryIndexMap.remove(adUnitKey)
            filledUnitKeys.add(adUnitKey)
            requestQueue.removeAll { it.key == adUnitKey }
            tierCachePolicy.onAdFilled(unit)
            DGAdLog.d(TAG, "请求填充成功，等待缓存消费后再回补入队, slot=$adUnitKey, adType=$adType")
        } else {
            // If a retry is already pending for this unit, scheduleRetry ignores this call and
            // does not advance the interval index.
            scheduleRetry(unit, result)
        }
        requestQueueObserver.onRequestFinished(adType, unit, result)

        notifyQueueChanged()
        // After a late timeout result another unit may still be current, in which case processNext
        // returns immediately.
        processNext()
    }

    /**
     * 缓存被消费后调用；回补入队保持队列优先级顺序。
     */
    fun onCacheConsumed(adUnitKey: String) {
        if (isDisabled) {
            DGAdLog.d(TAG, "队列已禁用，忽略缓存消费回补, slot=$adUnitKey, adType=$adType")
            return
        }

        val unit = unitByKey[adUnitKey]
        if (unit == null) {
            DGAdLog.d(TAG, "忽略未知广告单元缓存消费回补, slot=$adUnitKey, adType=$adType")
            return
        }
        // Clearing the fill mark comes first; otherwise canEnqueue would reject the unit.
        filledUnitKeys.remove(adUnitKey)
        enqueueByPriority(unit)
        // Before start() the unit is only inserted and not loaded.
        if (isStarted) {
            processNext()
        }
    }

    /**
     * 缓存失效时调用。
     *
     * 被动失效不走“缓存消费入队”，而是按重试时间间隔安排重新请求。
     */
    fun onCacheInvalidated(
        adUnitKey: String,
        result: RequestResult
    ) {
        if (isDisabled) {
            DGAdLog.d(TAG, "队列已禁用，忽略缓存失效回补, slot=$adUnitKey, result=$result, adType=$adType")
            return
        }
        val unit = unitByKey[adUnitKey]
        if (unit == null) {
            DGAdLog.d(
                TAG,
                "忽略未知广告单元缓存失效, slot=$adUnitKey, result=$result, adType=$adType"
            )
            return
        }

        // The unit leaves the queue and goes through the retry delay rather than being reinserted
        // by priority; the retry task triggers processNext itself.
        filledUnitKeys.remove(adUnitKey)
        requestQueue.removeAll { it.key == adUnitKey }
        DGAdLog.d(TAG, "缓存失效，安排按重试间隔回补, slot=$adUnitKey, result=$result, adType=$adType")
        scheduleRetry(unit, result)
    }

    /**
     * 暂停推进队列，不取消当前已开始请求。
     */
    fun pause() {
        if (isDisabled) {
            return
        }
        // Pausing only stops processNext. The in-flight load, its timeout and pending delayed
        // tasks keep running, and those tasks can still enqueue units.
        isPaused = true
        DGAdLog.d(TAG, "队列暂停, current=$currentUnitKey, queue=${requestQueue.map { it.key }}, adType=$adType")
    }

    /**
     * 恢复推进队列，并尝试继续下一条 loadAd。
     */
    fun resume() {
        if (isDisabled) {
            return
        }
        isPaused = false
        DGAdLog.d(TAG, "队列恢复, started=$isStarted, current=$currentUnitKey, adType=$adType")
        // Before start() resuming only clears the flag.
        if (isStarted) {
            processNext()
        }
    }

    /**
     * 禁用队列，立即停止继续请求、重试和缓存消费回补。
     */
    fun disable() {
        // Tasks that were already posted are not cancelled. Retry tasks find their token gone, and
        // timeout and start-delay tasks check isDisabled.
        isDisabled = true
        isPaused = false
        isStarted = false
        currentUnitKey = null
        currentRequestToken = null
        requestQueue.clear()
        retryIndexMap.clear()
        pendingStartDelayKeys.clear()
        pendingRetryKeys.clear()
        filledUnitKeys.clear()
        timedOutUnitKeys.clear()
        retryTokenMap.clear()
        DGAdLog.d(TAG, "队列禁用, nodeCount=${adNodes.size}, adType=$adType")
        notifyQueueChanged()
    }

    /**
     * 从队列中取第一个可请求单元并调用 loadAd。
     */
    private fun processNext() {
        // Only one load may be in flight; currentUnitKey stays set until a result, a timeout or a
        // load exception clears it.
        if (isDisabled || isPaused || currentUnitKey != null) {
            return
        }
        // Every node is refreshed before the eligibility checks. A node whose refresh throws is
        // logged and the scan continues.
        refreshNodeCacheStates()
        var index = 0
        // Blocked units keep their place in the queue and the index simply moves past them, so
        // they are retried in order on a later pass.
        while (index < requestQueue.size) {
            val unit = requestQueue[index]
            if (!tierCachePolicy.canRequest(unit)) {
                DGAdLog.d(TAG, "跳过已被缓存策略阻断的广告单元, slot=${unit.key}, adType=$adType")
                index += 1
                continue
            }
            if (!lockManager.canRequest(unit)) {
                DGAdLog.d(TAG, "跳过已被锁策略阻断的广告单元, slot=${unit.key}, adType=$adType")
                index += 1
                continue
            }
            val node = adNodes[unit.key]
            if (node == null) {
                DGAdLog.e(TAG, "跳过无广告节点的队列单元, slot=${unit.key}, adType=$adType")
                index += 1
                continue
            }
            if (!node.canRequestMore()) {
                DGAdLog.d(TAG, "跳过当前不可请求的广告节点, slot=${unit.key}, adType=$adType")
                index += 1
                continue
            }

            // Tokens come from a counter that only grows, so each load gets its own token, which
            // the timeout task compares against.
            requestQueue.removeAt(index)
            val requestToken = nextRequestToken()
            currentUnitKey = unit.key
            currentRequestToken = requestToken
            DGAdLog.d(TAG, "开始请求广告单元, slot=${unit.key}, priority=${unit.priority}, adType=$adType")
            requestQueueObserver.onRequestStarted(adType, unit)
            notifyQueueChanged()
            // The timeout is armed before load(). If load() reports its result synchronously,
            // currentUnitKey and the token are already cleared, and the timeout later exits as
            // stale.
            scheduleRequestTimeout(unit, requestToken)
            try {
                node.load()
            } catch (exception: Exception) {
                DGAdLog.e(TAG, "广告节点加载异常, slot=${unit.key}, error=${exception.message ?: ""}, adType=$adType")
                currentUnitKey = null
                currentRequestToken = null
                lockManager.onRequestFinished(unit, RequestResult.FAILED)
                scheduleRetry(unit, RequestResult.FAILED)
                requestQueueObserver.onRequestFinished(adType, unit, RequestResult.FAILED)
                notifyQueueChanged()
                continue
            }
            // At most one load is started per call.
            return
        }
        DGAdLog.d(TAG, "队列暂无可请求单元, queue=${requestQueue.map { it.key }}, adType=$adType")
    }

    /**
     * 请求前刷新各广告节点的缓存状态。
     */
    private fun refreshNodeCacheStates() {
        adNodes.values.forEach { node ->
            try {
                node.refreshCacheState()
            } catch (exception: Exception) {
                DGAdLog.e(TAG, "刷新广告节点缓存状态异常, slot=${node.adUnit.key}, error=${exception.message ?: ""}, adType=$adType")
            }
        }
    }

    /**
     * 初始入队和缓存消费回补按 priority 从小到大插入。
     */
    private fun enqueueByPriority(unit: AlgoAdUnit) {
        // Queued units stay ordered by ascending priority from this insertion, but enqueueAtTail
        // can break that order.
        if (!canEnqueue(unit)) {
            return
        }
        val insertIndex = findPriorityInsertIndexFromTail(unit)
        requestQueue.add(insertIndex, unit)
        DGAdLog.d(TAG, "广告单元按优先级入队, slot=${unit.key}, queue=${requestQueue.map { it.key }}, adType=$adType")
        notifyQueueChanged()
    }

    /**
     * 从队尾向前查找插入位置。优先级相等时新单元排在相同优先级后面。
     */
    private fun findPriorityInsertIndexFromTail(unit: AlgoAdUnit): Int {
        // Example: with queued priorities [1,2,2,5], inserting priority 2 passes 5 and stops at
        // the second 2 (index 2), returning 3, which gives [1,2,2,new,5]. A priority below every
        // queued unit returns 0.
        for (index in requestQueue.indices.reversed()) {
            if (requestQueue[index].priority <= unit.priority) {
                return index + 1
            }
        }

        return 0
    }

    /**
     * 重试回补按顺序进入队尾。
     */
    private fun enqueueAtTail(unit: AlgoAdUnit) {
        if (!canEnqueue(unit)) {
            return
        }
        // Retried units go to the tail whatever their priority, so they come after units already
        // waiting.
        requestQueue.add(unit)
        DGAdLog.d(TAG, "广告单元按顺序入队, slot=${unit.key}, queue=${requestQueue.map { it.key }}, adType=$adType")
        notifyQueueChanged()
    }

    /**
     * 判断广告单元当前是否可以进入请求队列。
     */
    private fun canEnqueue(unit: AlgoAdUnit): Boolean {
        if (isDisabled) {
            return false
        }
        // Each check below rejects the unit while it is waiting on another path: a start delay, a
        // retry delay, a late callback after a timeout, an unconsumed fill, or an active or queued
        // request.
        if (pendingStartDelayKeys.contains(unit.key)) {
            DGAdLog.d(TAG, "广告单元仍在启动延迟等待中，跳过入队, slot=${unit.key}, adType=$adType")
            return false
        }
        if (pendingRetryKeys.contains(unit.key)) {
            DGAdLog.d(TAG, "广告单元仍在重试延迟等待中，跳过入队, slot=${unit.key}, adType=$adType")
            return false
        }
        if (timedOutUnitKeys.contains(unit.key)) {
            DGAdLog.d(TAG, "广告单元请求已超时，等待真实回调返回，跳过入队, slot=${unit.key}, adType=$adType")
            return false
        }
        if (filledUnitKeys.contains(unit.key)) {
            DGAdLog.d(TAG, "广告单元已有未消费缓存，跳过入队, slot=${unit.key}, adType=$adType")
            return false
        }
        if (currentUnitKey == unit.key || requestQueue.any { it.key == unit.key }) {
            DGAdLog.d(TAG, "广告单元已在队列或请求中，跳过重复入队, slot=${unit.key}, adType=$adType")
            return false
        }
        return true
    }

    /**
     * 重新扫描全部广告单元，按优先级补入内部队列。
     */
    private fun enqueueAvailableUnits() {
        // Units are sorted first so that units of equal priority keep their list order among
        // themselves.
        adUnits.sortedBy { it.priority }.forEach {
            enqueueByPriority(it)
        }
        DGAdLog.d(TAG, "重新扫描可请求广告单元, queue=${requestQueue.map { it.key }}, adType=$adType")
    }

    /**
     * 请求未填充、失败或缓存失效时按 retryIntervals 安排下一次入队。
     */
    private fun scheduleRetry(unit: AlgoAdUnit, result: RequestResult) {
        // Only one retry timer may exist per unit, so a second failure or invalidation during the
        // wait is dropped.
        if (pendingRetryKeys.contains(unit.key)) {
            DGAdLog.d(TAG, "广告单元已有请求重试等待，忽略重复安排, slot=${unit.key}, result=$result, adType=$adType")
            return
        }
        // This advances the unit's interval index, so each scheduled retry waits at least as long
        // as the interval used before it.
        val delayMillis = nextRetryDelayMillis(unit)
        val retryToken = nextRetryToken()
        pendingRetryKeys.add(unit.key)
        retryTokenMap[unit.key] = retryToken
        DGAdLog.d(TAG, "安排请求重试, slot=${unit.key}, result=$result, delayMillis=$delayMillis, adType=$adType")
        postDelayedAction(delayMillis) {
            // cancelPendingRetry and disable() remove the token, and a newer scheduling replaces
            // it; either way an outdated task exits here without touching the pending set.
            if (retryTokenMap[unit.key] != retryToken) {
                DGAdLog.d(TAG, "忽略已失效的请求重试任务, slot=${unit.key}, adType=$adType")
                return@postDelayedAction
            }
            retryTokenMap.remove(unit.key)
            pendingRetryKeys.remove(unit.key)
            if (isDisabled) {
                DGAdLog.d(TAG, "队列已禁用，取消重试入队, slot=${unit.key}, adType=$adType")
                return@postDelayedAction
            }
            // processNext returns at once if a load is in flight or the queue is paused.
            enqueueAtTail(unit)
            processNext()
        }
    }

    /**
     * 给真实 loadAd 回调设置兜底超时。超时后队列继续推进，但真实回调返回前禁止重新入队。
     */
    private fun scheduleRequestTimeout(unit: AlgoAdUnit, requestToken: Long) {
        if (requestTimeoutMillis <= 0) {
            return
        }
        postDelayedAction(requestTimeoutMillis) {
            // Comparing the token stops a timeout left over from an earlier load of the same unit
            // from releasing a later load of that unit.
            if (isDisabled || currentUnitKey != unit.key || currentRequestToken != requestToken) {
                return@postDelayedAction
            }
            currentUnitKey = null
            currentRequestToken = null
            // The slot is freed for other units, but this unit cannot be queued again until its
            // real callback reaches onRequestFinished.
            timedOutUnitKeys.add(unit.key)
            DGAdLog.e(
                TAG,
                "广告请求超时，释放队列并等待真实回调, slot=${unit.key}, timeoutMillis=$requestTimeoutMillis, adType=$adType"
            )
            processNext()
        }
    }

    /**
     * 取消正在等待的请求重试，避免旧任务再次入队。
     */
    private fun cancelPendingRetry(adUnitKey: String) {
        if (pendingRetryKeys.remove(adUnitKey)) {
            DGAdLog.d(TAG, "取消等待中的请求重试, slot=$adUnitKey, adType=$adType")
        }
        retryTokenMap.remove(adUnitKey)
    }

    /**
     * 启动延迟到点后才入队。
     */
    private fun scheduleStartDelay(unit: AlgoAdUnit) {
        // The start delay is given in seconds; zero or a negative value enqueues at once.
        val delayMillis = unit.startDelaySeconds * 1_000L
        if (delayMillis <= 0L) {
            enqueueByPriority(unit)
            return
        }

        pendingStartDelayKeys.add(unit.key)
        DGAdLog.d(TAG, "安排启动延迟入队, slot=${unit.key}, delayMillis=$delayMillis, adType=$adType")
        postDelayedAction(delayMillis) {
            // This task carries no token, so the key is always removed before the disabled check.
            pendingStartDelayKeys.remove(unit.key)
            if (isDisabled) {
                DGAdLog.d(TAG, "队列已禁用，取消启动延迟入队, slot=${unit.key}, adType=$adType")
                return@postDelayedAction
            }
            enqueueByPriority(unit)
            processNext()
        }
    }

    /**
     * 读取下一次请求需要等待的毫秒数。
     */
    private fun nextRetryDelayMillis(unit: AlgoAdUnit): Long {
        val retryIntervals = unit.retryIntervalsSeconds
        // With no intervals the retry is posted with a 0 ms delay and the index is not stored.
        if (retryIntervals.isEmpty()) {
            return 0L
        }
        val index = retryIndexMap[unit.key] ?: 0
        // Example: with intervals [5,30,60], successive calls return 5000, 30000, 60000, 60000 and
        // so on, because the stored index is capped at lastIndex.
        val seconds = if (index in retryIntervals.indices) {
            retryIntervals[index]
        } else {
            retryIntervals.last()
        }
        retryIndexMap[unit.key] = (index + 1).coerceAtMost(retryIntervals.lastIndex)
        return seconds * 1_000L
    }

    /**
     * 为每次真实请求生成唯一标识，作为超时任务和回调之间的归属凭证。
     */
    private fun nextRequestToken(): Long {
        // The counter is pre-incremented, so the first token is 1 and null can mean no request.
        return ++requestTokenSeed
    }

    /**
     * 为每次重试定时任务生成唯一标识，避免已取消的旧任务误入队。
     */
    private fun nextRetryToken(): Long {
        return ++retryTokenSeed
    }

    /**
     * 通知观察者当前队列状态已变化。
     */
    private fun notifyQueueChanged() {
        // The observer receives the eligible waiting units, the unit currently loading (or null)
        // and a snapshot copy of the full queue.
        requestQueueObserver.onQueueChanged(
            adType,
            observableWaitingUnits(),
            currentUnitKey?.let { unitByKey[it] },
            requestQueue.toList()
        )
    }

    /**
     * 加载状态只展示当前策略、锁和节点都允许请求的等待单元。
     *
     * 队列内部仍保留被阻断的单元，等它们重新可请求后可继续按顺序推进。
     */
    private fun observableWaitingUnits(): List<AlgoAdUnit> {
        // This applies the same three checks processNext uses, but without refreshing node cache
        // states first.
        return requestQueue.filter { unit ->
            tierCachePolicy.canRequest(unit) &&
                lockManager.canRequest(unit) &&
                adNodes[unit.key]?.canRequestMore() == true
        }
    }
}
