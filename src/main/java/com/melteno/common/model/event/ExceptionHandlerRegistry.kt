package com.melteno.common.model.event

import com.melteno.common.AppContext

/**
 * Where the statistics SDK reports errors: the registered handler, else AppContext's crash report.
 */
object ExceptionHandlerRegistry {
    @Volatile
    var handler: ((Throwable) -> Unit)? = null

    fun handleError(throwable: Throwable) {
        handler?.invoke(throwable) ?: AppContext.recordException(throwable)
    }
}
