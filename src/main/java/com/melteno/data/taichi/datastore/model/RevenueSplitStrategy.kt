package com.melteno.data.taichi.datastore.model

/** Turns an event's gathered revenue into its revenue reports. */
interface RevenueSplitStrategy {
    fun processRevenue(eventItem: TaichiEventItem): List<TaichiEventItem>
}
