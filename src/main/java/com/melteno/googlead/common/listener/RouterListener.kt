/*
 * Single-method callback that receives a result of any type, possibly null.
 */
package com.melteno.googlead.common.listener

fun interface RouterListener {
    fun onResult(data: Any?)
}
