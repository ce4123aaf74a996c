package com.melteno.common.model.event

data class EventConfig(
    val eventConfigItemList: MutableList<EventConfigItem> = mutableListOf()
)

/**
 * Sent count of an event that is reported more than once (EventConfigItem.repeat).
 */
data class RepeatEventConfig(
    val event: String = "",
    val sentCount: Int = 0
)
