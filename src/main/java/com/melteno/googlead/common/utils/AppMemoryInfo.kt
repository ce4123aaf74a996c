/*
 * Reads the device's total RAM, in bytes, from ActivityManager.MemoryInfo.
 */
package com.melteno.googlead.common.utils

import android.app.ActivityManager
import android.content.Context

object AppMemoryInfo {
    /** Total device memory in bytes, 0 when unknown. */
    fun getTotalMemory(context: Context): Long {
        // A missing service, or one that is not an ActivityManager, returns 0 early instead of
        // throwing.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0L
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }
}
