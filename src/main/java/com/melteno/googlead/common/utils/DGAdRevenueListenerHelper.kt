/*
 * Forwards each paid-revenue event to every added DGAdRevenueListener, in the order they were
 * added, using a lazily created copy-on-write list that tolerates adds during dispatch.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import java.util.concurrent.CopyOnWriteArrayList

class DGAdRevenueListenerHelper {
    private val list by lazy { CopyOnWriteArrayList<DGAdRevenueListener>() }

    fun add(dgAdRevenueListener: DGAdRevenueListener) {
        list.add(dgAdRevenueListener)
    }

    fun onAdRevenuePaid(adInfo: DGAdInfo) {
        for (listener in list)
            listener.onAdRevenuePaid(adInfo)
    }
}
