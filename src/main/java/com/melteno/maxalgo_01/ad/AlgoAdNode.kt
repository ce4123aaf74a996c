/*
 * Defines a common contract for ad nodes. load fills a node's cache, and hasCache and
 * canRequestMore report its state. show consumes the cached ad using a token, a platform and a
 * transaction ID. The two-argument hasCache is a default built only on the abstract hasCache() and
 * the transactionId property.
 */
package com.melteno.maxalgo_01.ad

import com.melteno.maxalgo_01.model.AlgoAdUnit

/**
 * 算法广告节点统一接口。
 *
 * 让业务层可以用统一方式加载、读取、展示广告节点。
 */
interface AlgoAdNode {

    /** 当前节点绑定的广告单元配置。 */
    val adUnit: AlgoAdUnit

    /** 当前节点当前缓存对应的事务 ID。 */
    val transactionId: String?

    /** 当前节点是否存在可用缓存。 */
    fun hasCache(): Boolean

    /** 在校验事务 ID 后，判断当前节点缓存是否有效；事务 ID 为空时只看是否有缓存。 */
    fun hasCache(transactionId: String?): Boolean {
        if (transactionId.isNullOrBlank()) {
            return hasCache()
        }
        // A non-blank ID must equal the stored one exactly. For example, a request for "t1"
        // against a cached node whose stored ID is null returns false.
        return hasCache() && this.transactionId == transactionId
    }

    /** 当前节点是否允许继续填充新广告。 */
    fun canRequestMore(): Boolean

    /** 拉取当前广告单元。 */
    fun load()

    /** 供外部重新同步节点缓存状态后调用。当前默认不执行任何操作。 */
    fun refreshCacheState() {}

    /** 使用给定令牌展示当前节点缓存广告。 */
    fun show(
        token: String,
        adPlatform: Long?,
        transactionId: String?,
    ): Boolean

    /** 暂停当前节点内部链路。 */
    fun pause()

    /** 恢复当前节点内部链路。 */
    fun resume()

    /** 停用当前节点。 */
    fun disable()
}
