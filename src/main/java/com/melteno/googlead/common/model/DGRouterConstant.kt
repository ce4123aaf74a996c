/*
 * Defines fixed string keys for ad events, rewarded and interstitial ad starts, and ad cache
 * invalidation, each distinct so their observers stay apart.
 */
package com.melteno.googlead.common.model

object DGRouterConstant {

    /**
     * 广告监听
     */
    const val AD_EVENT_ROUTER = "ad_event_router"

    /**
     * 激励广告开始
     */
    const val MAX_RV_START_ROUTER = "max_rv_start_router"

    /**
     * 插屏广告开始
     */
    const val MAX_FS_START_ROUTER = "max_fs_start_router"

    /**
     * 广告缓存失效路由
     */
    const val AD_CACHE_INVALIDATE_ROUTER = "ad_cache_invalidate_router"

}
