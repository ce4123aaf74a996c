/*
 * Collects A/B test listeners and forwards each non-null ad info to all of them, in the order they
 * were added.
 */
package com.melteno.googlead.common.utils

import androidx.annotation.Keep
import com.melteno.googlead.common.listener.DGAdABTestListener
import com.melteno.googlead.common.model.DGAdInfo
import java.util.concurrent.CopyOnWriteArrayList

@Keep
class DGAdABTestListenerHelper {

    /**
     * The copy-on-write list lets a listener be added during a callback without breaking the loop.
     */
    private val list: CopyOnWriteArrayList<DGAdABTestListener> by lazy { CopyOnWriteArrayList() }

    fun add(dgAdABTestListener: DGAdABTestListener) {
        list.add(dgAdABTestListener)
    }

    fun onABTestCallback(adInfo: DGAdInfo?) {
        if (adInfo == null) return
        for (listener in list) {
            listener.onABTestCallback(adInfo)
        }
    }

}
