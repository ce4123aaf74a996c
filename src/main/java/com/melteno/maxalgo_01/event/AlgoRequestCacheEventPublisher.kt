/*
 * Acts as a RequestQueueObserver that mirrors queue activity as "ad_request_cache_track" events.
 * Start and finish callbacks each publish one event tagged with an operation and the unit's
 * "max_"-prefixed name. Finish maps FILLED to success and every other result to fail. Queue
 * changes publish a snapshot of queued, waiting and requesting unit names. Every event goes
 * through the injectable publishEvent, which by default posts to DGRouter on the main handler
 * unless no main looper exists.
 */
package com.melteno.maxalgo_01.event

import android.os.Looper
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.maxalgo_01.model.AlgoAdUnit
import com.melteno.maxalgo_01.model.RequestResult
import com.melteno.maxalgo_01.queue.RequestQueueObserver

class AlgoRequestCacheEventPublisher(
    private val publishEvent: (DGAdEvent) -> Unit = ::publishToRouter
) : RequestQueueObserver {

    override fun onRequestStarted(
        adType: DGAdType,
        unit: AlgoAdUnit
    ) {
        publishRequestEvent(
            operation = OP_REQUEST_START,
            adType = adType,
            adUnit = unit
        )
    }

    override fun onRequestFinished(
        adType: DGAdType,
        unit: AlgoAdUnit,
        result: RequestResult
    ) {
        // Every RequestResult other than FILLED, whatever its value, is reported as request_fail.
        publishRequestEvent(
            operation = if (result == RequestResult.FILLED) OP_REQUEST_SUCCESS else OP_REQUEST_FAIL,
            adType = adType,
            adUnit = unit
        )
    }

    override fun onQueueChanged(
        adType: DGAdType,
        waitingUnits: List<AlgoAdUnit>,
        requestingUnit: AlgoAdUnit?,
        queuedUnits: List<AlgoAdUnit>
    ) {
        // Unlike per-request events, this snapshot has no request_key or ad_unit_name;
        // listOfNotNull makes requesting_ad_unit_names an empty list when nothing is in flight, or
        // a one-element list otherwise, so the value is always a list.
        publishEvent(
            DGAdEvent(
                EVENT_NAME,
                linkedMapOf<String, Any>(
                    PARAM_OPERATION to OP_QUEUE_SNAPSHOT,
                    PARAM_AD_TYPE to adType.name,
                    PARAM_QUEUED_AD_UNIT_NAMES to queuedUnits.map { it.toEventAdUnitName() },
                    PARAM_WAITING_AD_UNIT_NAMES to waitingUnits.map { it.toEventAdUnitName() },
                    PARAM_REQUESTING_AD_UNIT_NAMES to listOfNotNull(requestingUnit)
                        .map { it.toEventAdUnitName() }
                )
            )
        )
    }

    private fun publishRequestEvent(
        operation: String,
        adType: DGAdType,
        adUnit: AlgoAdUnit
    ) {
        // The name is computed once and used for both request_key and ad_unit_name, so the two
        // fields always hold the same string.
        val adUnitName = adUnit.toEventAdUnitName()
        publishEvent(
            DGAdEvent(
                EVENT_NAME,
                linkedMapOf<String, Any>(
                    PARAM_OPERATION to operation,
                    PARAM_AD_TYPE to adType.name,
                    PARAM_REQUEST_KEY to adUnitName,
                    PARAM_AD_UNIT_NAME to adUnitName
                )
            )
        )
    }

    /**
     * This uses the same "max_" prefix as AlgoLockEventPublisher, so unit names in both event
     * streams match.
     */
    private fun AlgoAdUnit.toEventAdUnitName(): String = "max_$key"

    companion object {
        private const val EVENT_NAME = "ad_request_cache_track"

        private const val PARAM_OPERATION = "operation"
        private const val PARAM_AD_TYPE = "ad_type"
        private const val PARAM_REQUEST_KEY = "request_key"
        private const val PARAM_AD_UNIT_NAME = "ad_unit_name"
        private const val PARAM_QUEUED_AD_UNIT_NAMES = "queued_ad_unit_names"
        private const val PARAM_WAITING_AD_UNIT_NAMES = "waiting_ad_unit_names"
        private const val PARAM_REQUESTING_AD_UNIT_NAMES = "requesting_ad_unit_names"

        private const val OP_REQUEST_START = "request_start"
        private const val OP_REQUEST_SUCCESS = "request_success"
        private const val OP_REQUEST_FAIL = "request_fail"
        private const val OP_QUEUE_SNAPSHOT = "queue_snapshot"

        private fun publishToRouter(event: DGAdEvent) {
            // With no main looper there is no main thread to post to, so the event is dropped
            // without error.
            if (Looper.getMainLooper() == null) return
            DGAdHandler.postInMain {
                DGRouter.setValue("ad_event_router", event)
            }
        }
    }
}
