/*
 * Single-method callback that takes a DGAdInfo; as a fun interface, a Kotlin lambda can implement
 * it.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo

fun interface DGAdRevenueListener {
    fun onAdRevenuePaid(adInfo: DGAdInfo)
}
