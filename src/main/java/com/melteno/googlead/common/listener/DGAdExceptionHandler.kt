/*
 * Hook for reporting ad exceptions and setting string key-value pairs on the reporter.
 */
package com.melteno.googlead.common.listener

interface DGAdExceptionHandler {
    fun onAdException(e: Exception)
    fun setExceptionCustomKey(key: String, value: String)
}
