package com.melteno.data.taichi.datastore.model

/**
 * The GlobalTrack config: its events and, when set, the revenue split (split_start, split_divide).
 */
data class TaichiEventList(
    val events: List<TaichiEventItem> = emptyList(),
    val split_start: Double? = null,
    val split_divide: Double? = null
) {
    /** This list with the runtime state of the same-named events of [state]. */
    fun mergeEventListState(state: TaichiEventList): TaichiEventList =
        copy(events = events.map { raw -> state.events.firstOrNull { it.event_name == raw.event_name }?.let { raw.withStateOf(it) } ?: raw })

    fun mergeEventItemState(item: TaichiEventItem): TaichiEventList =
        copy(events = events.map { if (it.event_name == item.event_name) it.withStateOf(item) else it })

    private fun TaichiEventItem.withStateOf(state: TaichiEventItem) =
        copy(revenue = state.revenue, remainMinutes = state.remainMinutes, timeReported = state.timeReported)
}
