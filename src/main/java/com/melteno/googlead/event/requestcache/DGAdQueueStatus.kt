/*
 * Integer codes for ad queue states; 4 through 9 are unused.
 */
package com.melteno.googlead.event.requestcache

object DGAdQueueStatus {
    const val LOCKED = 0
    const val READY = 1
    const val REQUESTING = 2
    const val NOT_IN_QUEUE = 3
    const val WAITING_TOP = 10
    const val WAITING_NEXT = 11
}
