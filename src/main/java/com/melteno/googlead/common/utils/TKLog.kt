package com.melteno.googlead.common.utils

/**
 * Log of the ToolKit statistics modules, written through DGAdLog.
 */
object TKLog {
    fun d(tag: String, msg: String) = DGAdLog.d(tag, msg)

    fun e(tag: String, msg: String) = DGAdLog.e(tag, msg)
}
