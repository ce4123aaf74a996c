/*
 * One ad unit's failure and fill counts and status flag within a snapshot.
 */
package com.melteno.maxalgo_01.lock

import com.melteno.maxalgo_01.model.AlgoAdUnit

data class AlgoLockUnitSnapshot(
    val adUnit: AlgoAdUnit,
    val failures: Int,
    val fills: Int,
    val statusBool: Boolean,
)
