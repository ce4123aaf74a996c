/*
 * State for one lock type: whether and when locked, plus its rolling fill-rate window.
 */
package com.melteno.maxalgo_01.lock

import com.melteno.maxalgo_01.model.AlgoLockType

data class AlgoLockState(
    val lockType: AlgoLockType,
    val locked: Boolean = false,
    val lockedAtMillis: Long = 0L,
    val fillRateWindow: FillRateWindow = FillRateWindow(),
)
