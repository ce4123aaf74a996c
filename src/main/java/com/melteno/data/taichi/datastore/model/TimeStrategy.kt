package com.melteno.data.taichi.datastore.model

/** Turns an event's gathered minutes into its time reports. */
interface TimeStrategy {
    fun processTime(eventItem: TaichiEventItem): List<TaichiEventItem>
}
