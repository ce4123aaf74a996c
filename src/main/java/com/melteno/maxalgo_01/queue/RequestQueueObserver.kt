/*
 * Callbacks that report request queue changes and the start and end of each ad unit request. Each
 * call carries the ad type it belongs to. The queue change call gets the waiting units, the unit
 * being requested (null if none) and the queued units.
 */
package com.melteno.maxalgo_01.queue

import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_01.model.AlgoAdUnit
import com.melteno.maxalgo_01.model.RequestResult

/** 请求队列状态回调。 */
interface RequestQueueObserver {
    /** 请求队列发生变化后回调。 */
    fun onQueueChanged(
        adType: DGAdType,
        waitingUnits: List<AlgoAdUnit>,
        requestingUnit: AlgoAdUnit?,
        queuedUnits: List<AlgoAdUnit>
    )

    /** 单次广告单元请求结束后回调。 */
    fun onRequestFinished(adType: DGAdType, unit: AlgoAdUnit, result: RequestResult)

    /** 单次广告单元请求开始时回调。 */
    fun onRequestStarted(adType: DGAdType, unit: AlgoAdUnit)

    companion object {
        // NONE ignores every callback, so callers can hold a non-null observer instead of checking
        // for null.
        val NONE: RequestQueueObserver = object : RequestQueueObserver {
            override fun onQueueChanged(
                adType: DGAdType,
                waitingUnits: List<AlgoAdUnit>,
                requestingUnit: AlgoAdUnit?,
                queuedUnits: List<AlgoAdUnit>
            ) = Unit

            override fun onRequestStarted(adType: DGAdType, unit: AlgoAdUnit) = Unit

            override fun onRequestFinished(adType: DGAdType, unit: AlgoAdUnit, result: RequestResult) = Unit
        }
    }
}
