/*
 * Receives each batch of reported events, or the error that stopped processing.
 */
package com.melteno.domain.globaltrack.listener

import com.melteno.data.taichi.datastore.model.TaichiEventItem

interface TaichiEventListener {
    fun onSuccess(list: List<TaichiEventItem>)
    fun onError(e: Throwable)
}
