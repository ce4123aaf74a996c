/*
 * Single-method listener called with the ad info of an AB test callback.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo

fun interface DGAdABTestListener {
    fun onABTestCallback(adInfo: DGAdInfo)
}
