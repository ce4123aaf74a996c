/*
 * Turns an AlgoLockSnapshot into one "ad_unit_status" DGAdEvent and hands it to an injectable
 * sink, which by default posts it to DGRouter under "ad_event_router" on the main handler. The
 * event carries the ad type and a stop or restart action string. It also holds two lists built
 * from the snapshot's units in the same order: fill and failure counts, and status flags. Initial
 * snapshots carry an extra local-only marker.
 */
package com.melteno.maxalgo_01.event

import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.maxalgo_01.lock.AlgoLockAction
import com.melteno.maxalgo_01.lock.AlgoLockSnapshot
import com.melteno.maxalgo_01.lock.AlgoLockUnitSnapshot
import com.melteno.maxalgo_01.model.AlgoAdUnit

/**
 * Passing a different publishEvent sends events somewhere other than DGRouter, for example to
 * capture them.
 */
class AlgoLockEventPublisher(
    private val publishEvent: (DGAdEvent) -> Unit = ::publishToRouter
) {

    fun publish(snapshot: AlgoLockSnapshot) {
        publishEvent(snapshot.toAdEvent())
    }

    /**
     * linkedMapOf keeps insertion order, so keys come out as ad_type, ad_action, request_info,
     * request_status, then _dg_local_only if added; both lists map units in the same order, so
     * index i of each describes the same unit.
     */
    private fun AlgoLockSnapshot.toAdEvent(): DGAdEvent = DGAdEvent(
        EVENT_NAME,
        linkedMapOf<String, Any>(
            PARAM_AD_TYPE to adType.name,
            PARAM_AD_ACTION to action.toEventAction(),
            PARAM_REQUEST_INFO to units.map { it.toRequestInfo() },
            PARAM_REQUEST_STATUS to units.map { it.toRequestStatus() }
        ).apply {
            // Only initial snapshots get this key; for all others it is absent rather than false.
            if (isInitialSnapshot) {
                this[PARAM_LOCAL_ONLY] = true
            }
        }
    )

    /**
     * As a when expression over the enum this must stay exhaustive, so a new AlgoLockAction value
     * will not compile until it gets a branch here.
     */
    private fun AlgoLockAction.toEventAction(): String = when (this) {
        AlgoLockAction.STOP -> ACTION_STOP
        AlgoLockAction.RESTART -> ACTION_RESTART
    }

    private fun AlgoLockUnitSnapshot.toRequestInfo(): Map<String, Any> = linkedMapOf(
        PARAM_AD_UNIT_NAME to adUnit.toEventAdUnitName(),
        PARAM_FAILURES to failures,
        PARAM_FILLS to fills
    )

    private fun AlgoLockUnitSnapshot.toRequestStatus(): Map<String, Any> = linkedMapOf(
        PARAM_AD_UNIT_NAME to adUnit.toEventAdUnitName(),
        PARAM_STATUS_BOOL to statusBool
    )

    /**
     * A unit whose key is "abc" is reported as "max_abc".
     */
    private fun AlgoAdUnit.toEventAdUnitName(): String = "max_$key"

    companion object {
        private const val EVENT_NAME = "ad_unit_status"

        private const val PARAM_AD_TYPE = "ad_type"
        private const val PARAM_AD_ACTION = "ad_action"
        private const val PARAM_REQUEST_INFO = "request_info"
        private const val PARAM_REQUEST_STATUS = "request_status"
        private const val PARAM_AD_UNIT_NAME = "ad_unit_name"
        private const val PARAM_FAILURES = "failures"
        private const val PARAM_FILLS = "fills"
        private const val PARAM_STATUS_BOOL = "status_bool"
        private const val PARAM_LOCAL_ONLY = "_dg_local_only"

        private const val ACTION_STOP = "stop"
        private const val ACTION_RESTART = "restart"

        /**
         * Setting the router value is deferred to a task posted through DGAdHandler.postInMain, so
         * the event is not delivered before publish returns.
         */
        private fun publishToRouter(event: DGAdEvent) {
            DGAdHandler.postInMain {
                DGRouter.setValue("ad_event_router", event)
            }
        }
    }
}
