/*
 * Turns accumulated minutes on an event into report entries: the first report costs sc_A minutes,
 * and each later one costs sc_B minutes while enough remain. The event is changed in place, and
 * the same object is appended once per report.
 */
package com.melteno.data.taichi.datastore.model

class RepeatReportStrategy : TimeStrategy {
    override fun processTime(eventItem: TaichiEventItem): List<TaichiEventItem> {
        val thresholds = listOfNotNull(eventItem.sc_A, eventItem.sc_B)
        if (thresholds.isEmpty()) return emptyList()
        if (eventItem.remainMinutes < thresholds.minOrNull() ?: Int.MAX_VALUE) return emptyList()
        val report = mutableListOf<TaichiEventItem>()
        if (!eventItem.timeReported) {
            // If sc_A is set but remainMinutes is below it, also still yields non-null, so run is
            // skipped and nothing is reported.
            eventItem.sc_A?.also {
                if (eventItem.remainMinutes >= it) {
                    eventItem.remainMinutes -= it
                    eventItem.value = 0.0
                    report.add(eventItem)
                    eventItem.timeReported = true
                    // Example: sc_A=10, sc_B=5 and remainMinutes=22 give three entries and leave 2
                    // minutes.
                    repeatReport(eventItem, report)
                }
            }?:run {
                repeatReport(eventItem, report)
            }
        } else {
            repeatReport(eventItem, report)
        }
        return report
    }

    private fun repeatReport(eventItem: TaichiEventItem, reportList: MutableList<TaichiEventItem>) {
        eventItem.sc_B?.takeIf {
            // A zero sc_B would never lower remainMinutes and the loop would not end.
            it in 1..9999
        }?.let {
            while (true) {
                if (eventItem.remainMinutes >= eventItem.sc_B?:Int.MAX_VALUE) {
                    eventItem.remainMinutes -= eventItem.sc_B?:Int.MAX_VALUE
                    eventItem.timeReported = true
                    eventItem.value = 0.0
                    reportList.add(eventItem)
                } else {
                    break
                }
            }
        }
    }
}
