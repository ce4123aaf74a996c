/*
 * Callback for a statistics request: the events with their data, or an error.
 */
package com.melteno.common.model.event

import com.melteno.common.model.statistics.StatisticsData

interface EventListener {
    fun onSuccess(list: List<Event>, data: StatisticsData)

    fun onError(throwable: Throwable)
}
