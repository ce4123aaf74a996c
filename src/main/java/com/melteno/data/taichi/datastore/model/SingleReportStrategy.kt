/*
 * Reports an event at most once: when sc_A is within 1..9999, the event is not yet reported and
 * remainMinutes has reached sc_A, those minutes are deducted and the event is returned alone.
 */
package com.melteno.data.taichi.datastore.model

import android.util.Log

class SingleReportStrategy : TimeStrategy {
    companion object {
        private const val TAG = "GlobalTrack"
    }

    override fun processTime(eventItem: TaichiEventItem): List<TaichiEventItem> {
        // 1次有效上报上报
        eventItem.sc_A?.also {
            if (it in 1..9999) {
                if (!eventItem.timeReported) {
                    if (eventItem.remainMinutes >= it) {
                        eventItem.remainMinutes -= it
                        eventItem.timeReported = true
                        eventItem.value = 0.0
                        // Example: sc_A=30 and remainMinutes=45 leave 15.
                        return listOf(eventItem)
                    }
                }
            } else {
                Log.i(TAG, "processRevenue: sc_A is not in range 1..9999")
            }
        }
        return emptyList()
    }
}
