/*
 * A callback with no arguments; fun interface lets a Kotlin lambda stand in for it.
 */
package com.melteno.googlead.common.fundation.json

fun interface Callback0 {
    fun onCallback()
}
