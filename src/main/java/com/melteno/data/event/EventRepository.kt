/*
 * Declares storage for the event config, read as a Flow that may hold null. It also declares a
 * context-based load and reading and saving of the repeat-event configs.
 */
package com.melteno.data.event

import android.content.Context
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatEventConfig
import kotlinx.coroutines.flow.Flow

interface EventRepository {
    fun saveEventConfig(eventConfig: EventConfig)
    fun getEventConfig(): Flow<EventConfig?>
    fun loadEventConfig(context: Context)
    fun getRepeatEventConfig(): List<RepeatEventConfig>
    fun saveRepeatEventConfig(repeatEventConfigList: List<RepeatEventConfig>)
}
