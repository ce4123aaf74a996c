/*
 * Cuts an event's revenue into entries of splitDivide each once revenue reaches both base and
 * splitStart. The leftover is either reported as a separate copy or kept in revenue for a later
 * call.
 */
package com.melteno.data.taichi.datastore.model

import java.math.BigDecimal

class SplitRevenueStrategy(private val splitStart: Double, private val splitDivide: Double) :
    RevenueSplitStrategy {
    override fun processRevenue(eventItem: TaichiEventItem): List<TaichiEventItem> {
        val report = mutableListOf<TaichiEventItem>()
        // base!! throws if base is null.
        if (eventItem.revenue >= eventItem.base!! && eventItem.revenue >= splitStart) {
            //先判断是否满split最小值，满足就按split切分
            val splitCount = (eventItem.revenue / splitDivide).toInt()
            val remainRevenue =
                BigDecimal(eventItem.revenue.toString()).remainder(BigDecimal(splitDivide.toString())).toDouble()
            for (i in 1..splitCount) {
                eventItem.value = splitDivide
                // The same object is added on every pass, so each of these entries carries value
                // splitDivide.
                report.add(eventItem)
            }
            // Example: revenue 2.5, splitDivide 1.0 and base 0.3 give two 1.0 entries plus a 0.5
            // copy.
            if (remainRevenue >= eventItem.base!!) {
                //剩余收益大于base才再放一条
                eventItem.revenue = 0.0
                report.add(eventItem.copy(value = remainRevenue, revenue = remainRevenue))
            } else {
                //剩余收益小于base，则本次不上报
                eventItem.revenue = remainRevenue
            }
        }
        return report
    }
}
