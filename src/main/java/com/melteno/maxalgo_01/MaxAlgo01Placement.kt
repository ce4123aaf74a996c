/*
 * Builds one ad node per configured ad unit and connects those nodes to a shared tier cache
 * policy, a lock manager and a request queue controller, so callers work with this placement and
 * never with a single slot. loadAd only starts the queue, and show looks for the first cached node
 * by priority. Nodes report back through onRequestFinished, onCacheConsumed and
 * onCacheInvalidated, which update the tier policy first and then forward to the queue. Once
 * isDisabled is set, every public entry point returns early, and no method in this class clears it
 * again.
 */
package com.melteno.maxalgo_01

import android.app.Activity
import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.ad.AlgoAdNode
import com.melteno.maxalgo_01.ad.MaxInterstitialAdNode
import com.melteno.maxalgo_01.ad.MaxRewardAdNode
import com.melteno.maxalgo_01.cache.TierCachePolicy
import com.melteno.maxalgo_01.config.AlgoAdTypeConfig
import com.melteno.maxalgo_01.config.TierCacheConfig
import com.melteno.maxalgo_01.event.AlgoLockEventPublisher
import com.melteno.maxalgo_01.event.AlgoRequestCacheEventPublisher
import com.melteno.maxalgo_01.lock.LockManager
import com.melteno.maxalgo_01.model.RequestResult
import com.melteno.maxalgo_01.queue.RequestQueueController
import com.melteno.maxalgo_01.storage.AlgoStateStore

/**
 * maxAlgo-01 的动态 Placement 实现。
 *
 * 负责把下面几类组件串起来：
 *
 * 1. placement 配置
 * 2. 请求队列
 * 3. 真实广告节点
 * 4. 锁屏管理器
 * 5. 缓存同步入口
 */
class MaxAlgo01Placement(
    private val algoConfig: AlgoAdTypeConfig,
    private val activity: Activity? = null
) : DynamicMaxPlacement {

    companion object {
        private const val TAG = "MaxAlgo01Placement"
    }

    /**
     * This policy is shared: the queue controller reads it, and the consume and invalidate
     * callbacks below update it.
     */
    private val tierCachePolicy = TierCachePolicy(
        config = algoConfig.tierCacheConfig,
        adType = algoConfig.adType
    )

    /**
     * When activity is null, the state store receives a null context. Its state is keyed by the ad
     * type name, so each ad type keeps separate lock state.
     */
    private val lockManager = LockManager(
        config = algoConfig.lockConfig,
        stateStore = AlgoStateStore(activity?.applicationContext, algoConfig.adType.name),
        adUnits = algoConfig.adUnits,
        onLockStateChanged = AlgoLockEventPublisher()::publish
    )

    /**
     * Property initializers run in declaration order, so this map must be built before
     * requestQueueController, which receives it. The keys are adUnit.key, and if two units share a
     * key, associate keeps only the last node.
     */
    private val adNodeMap: Map<String, AlgoAdNode> = buildAdNodeMap()

    private val requestQueueController = RequestQueueController(
        adUnits = algoConfig.adUnits,
        adNodes = adNodeMap,
        tierCachePolicy = tierCachePolicy,
        adType = algoConfig.adType,
        lockManager = lockManager,
        requestQueueObserver = AlgoRequestCacheEventPublisher()
    )

    private var isPaused = false
    private var isDisabled = false

    /**
     * Runs after all the property initializers above, so the lock manager already exists when it
     * is initialized here.
     */
    init {
        lockManager.initialize(algoConfig.adType.name, algoConfig.tierCacheConfig.toLogSummary())
        DGAdLog.d(
            TAG,
            "创建 maxAlgo-01 Placement, " +
                "adType=${algoConfig.adType.name}, " +
                "unitCount=${algoConfig.adUnits.size}, " +
                "nodeKeys=${adNodeMap.keys}, " +
                "tierCache=${algoConfig.tierCacheConfig}, " +
                "lockEnabled=${algoConfig.lockConfig.enabled}"
        )
    }

    /**
     * 业务层调用 loadAd 时只启动请求队列，不直接加载上游广告。
     */
    override fun loadAd() {
        if (isDisabled) {
            DGAdLog.d(TAG, "Placement 已禁用，忽略加载, adType=${algoConfig.adType.name}")
            return
        }
        // Clears the paused flag before starting, so calling loadAd after pause also restarts the
        // queue.
        isPaused = false
        DGAdLog.d(TAG, "启动请求队列, adType=${algoConfig.adType.name}")
        requestQueueController.start()
    }

    /**
     * 业务层调用 show 时，不能直接指定某个 slot。
     *
     * - 展示优先级按 placement 内 `priority` 决定
     * - 传入 transactionId 时只选择持有该交易缓存的单元
     * - 入口只触发“在当前优先级最高的缓存单元上展示”
     */
    override fun show(
        token: String,
        adPlatform: Long?,
        transactionId: String?
    ) {
        if (isDisabled) {
            DGAdLog.d(
                TAG,
                "Placement 已禁用，忽略展示, " +
                    "adType=${algoConfig.adType.name}, " +
                    "token=$token"
            )
            return
        }
        DGAdLog.d(
            TAG,
            "Placement 收到展示入口, " +
                "adType=${algoConfig.adType.name}, " +
                "token=$token"
        )
        // sortedBy is ascending, so the smallest priority number wins. For example, with cached
        // units at priority 1 and 2, the priority-1 node is chosen. When a transactionId is given,
        // only nodes holding that transaction are considered.
        val targetNode = adNodeMap.values
            .sortedBy { it.adUnit.priority }
            .firstOrNull { node ->
                if (transactionId.isNullOrBlank()) {
                    node.hasCache()
                } else {
                    node.hasCache(transactionId)
                }
            }
        if (targetNode == null) {
            DGAdLog.d(
                TAG,
                "Placement 无可展示缓存, " +
                    "adType=${algoConfig.adType.name}, " +
                    "token=$token, " +
                    "transactionId=${transactionId.orEmpty()}"
            )
            // When no node qualifies, an empty DGAdInfo is sent to the global listener as the
            // display failure.
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
            return
        }
        // A false result means the node could not start the show, and it is reported through the
        // same failure path as a missing cache.
        val result = targetNode.show(token, adPlatform, transactionId)
        if (!result) {
            DGAdLog.d(
                TAG,
                "Placement 展示发起失败, " +
                    "slot=${targetNode.adUnit.key}, " +
                    "adType=${algoConfig.adType.name}, " +
                    "token=$token"
            )
            DGAdHandler.adManagerListener.onAdDisplayFailed(DGAdInfo())
        }
    }

    /**
     * 暂停请求队列并暂停所有广告节点。
     */
    override fun pause() {
        if (isDisabled) {
            return
        }
        isPaused = true
        // Pause stops the queue before the nodes, and resume reverses this by restoring the nodes
        // before the queue.
        requestQueueController.pause()
        adNodeMap.values.forEach { it.pause() }
        DGAdLog.d(TAG, "Placement 暂停, adType=${algoConfig.adType.name}")
    }

    override fun resume() {
        if (isDisabled) {
            return
        }
        isPaused = false
        adNodeMap.values.forEach { it.resume() }
        requestQueueController.resume()
        DGAdLog.d(TAG, "Placement 恢复, adType=${algoConfig.adType.name}")
    }

    override fun disableAd() {
        if (isDisabled) {
            return
        }
        // Setting the flag first means any later pause, resume, loadAd or show call becomes a
        // no-op.
        isDisabled = true
        isPaused = false
        requestQueueController.disable()
        adNodeMap.values.forEach { it.disable() }
        DGAdLog.d(TAG, "Placement 禁用, adType=${algoConfig.adType.name}")
    }

    /**
     * 供广告单元在请求结束后回调本地队列使用。
     */
    internal fun onRequestFinished(adUnitKey: String, result: RequestResult) {
        requestQueueController.onRequestFinished(adUnitKey, result)
    }

    /**
     * 供广告单元在缓存真正被消费后回调本地队列使用。
     */
    internal fun onCacheConsumed(adUnitKey: String) {
        // Finds the unit by a linear search over the configured list, and an unknown key is logged
        // and dropped without touching the policy or the queue.
        val adUnit = algoConfig.adUnits.firstOrNull { it.key == adUnitKey }
        if (adUnit == null) {
            DGAdLog.d(
                TAG,
                "忽略未知广告单元缓存消费, slot=$adUnitKey, adType=${algoConfig.adType.name}"
            )
            return
        }
        // The tier policy is updated before the queue is notified, so the queue reacts to the
        // reduced cache count.
        tierCachePolicy.onAdConsumed(adUnit)
        DGAdLog.d(
            TAG,
            "缓存消费同步完成, slot=$adUnitKey, adType=${algoConfig.adType.name}"
        )
        requestQueueController.onCacheConsumed(adUnitKey)
    }

    /**
     * 供广告单元在缓存失效后同步分层缓存与请求队列。
     */
    internal fun onCacheInvalidated(adUnitKey: String, result: RequestResult) {
        val adUnit = algoConfig.adUnits.firstOrNull { it.key == adUnitKey }
        if (adUnit == null) {
            DGAdLog.d(
                TAG,
                "忽略未知广告单元缓存失效, slot=$adUnitKey, result=$result, adType=${algoConfig.adType.name}"
            )
            return
        }
        // Invalidation goes through the same onAdConsumed path as a real consumption, so a lost
        // cache frees its tier slot the same way a shown ad does.
        tierCachePolicy.onAdConsumed(adUnit)
        DGAdLog.d(
            TAG,
            "缓存失效同步完成, slot=$adUnitKey, result=$result, adType=${algoConfig.adType.name}"
        )
        requestQueueController.onCacheInvalidated(adUnitKey, result)
    }

    /**
     * Produces a short high/mid/low string that is passed to lockManager.initialize.
     */
    private fun TierCacheConfig.toLogSummary(): String {
        return "high=$highTierCache, mid=$midTierCache, low=$lowTierCache"
    }

    /**
     * Each node receives bound references to this placement's callbacks. Only RewardedVideo and
     * Interstitial are supported, and any other ad type makes error throw an IllegalStateException
     * while the placement is being constructed.
     */
    private fun buildAdNodeMap(): Map<String, AlgoAdNode> {
        return algoConfig.adUnits.associate { adUnit ->
            adUnit.key to when (algoConfig.adType) {
                DGAdType.RewardedVideo -> MaxRewardAdNode(
                    activity = activity,
                    adUnit = adUnit,
                    onLoadFinished = ::onRequestFinished,
                    onCacheConsumed = ::onCacheConsumed,
                    onCacheInvalidated = ::onCacheInvalidated
                )

                DGAdType.Interstitial -> MaxInterstitialAdNode(
                    activity = activity,
                    adUnit = adUnit,
                    onLoadFinished = ::onRequestFinished,
                    onCacheConsumed = ::onCacheConsumed,
                    onCacheInvalidated = ::onCacheInvalidated
                )

                else -> error("maxAlgo-01 不支持的广告类型: ${algoConfig.adType.name}")
            }
        }
    }
}
