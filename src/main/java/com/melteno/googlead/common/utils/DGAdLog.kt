/*
 * Thin wrapper over android.util.Log with one method per level, so ad code logs through one place.
 */
package com.melteno.googlead.common.utils

import android.util.Log

object DGAdLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
