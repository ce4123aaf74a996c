/*
 * Two kinds of lock change, carried as an AlgoLockSnapshot's action.
 */
package com.melteno.maxalgo_01.lock

enum class AlgoLockAction {
    STOP,
    RESTART,
}
