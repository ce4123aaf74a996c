/*
 * Mutable holder of numeric values, each starting at zero.
 */
package com.melteno.engage.te.model

/**
 * Defaults on every parameter allow construction with no arguments.
 */
data class TEPlayerData(
    var pa: Float = 0f,
    var pn: Int = 0,
    var cl: Int = 0,
    var lc: Int = 0,
    var ar: Double = 0.0,
    var rva: Double = 0.0,
    var fsa: Double = 0.0,
    var ba: Double = 0.0,
    var rw: Int = 0,
    var fw: Int = 0,
    var bw: Int = 0
)
