/*
 * Immutable record of one lock change: its action, lock type, ad type and per-unit counts, flagged
 * when it is the initial snapshot.
 */
package com.melteno.maxalgo_01.lock

import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_01.model.AlgoLockType

data class AlgoLockSnapshot(
    val action: AlgoLockAction,
    val changedLockType: AlgoLockType,
    val adType: DGAdType,
    val units: List<AlgoLockUnitSnapshot>,
    val isInitialSnapshot: Boolean = false,
)
