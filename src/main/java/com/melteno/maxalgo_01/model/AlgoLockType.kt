/*
 * Three lock kinds, saved by name, so renaming one drops its stored state.
 */
package com.melteno.maxalgo_01.model

/** 算法锁类型。 */
enum class AlgoLockType {
    H2,
    M1,
    L1
}
