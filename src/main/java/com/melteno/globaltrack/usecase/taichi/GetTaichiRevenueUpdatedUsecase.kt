/*
 * Hands out the shared revenue flow itself, so callers can both collect and emit.
 */
package com.melteno.globaltrack.usecase.taichi

import kotlinx.coroutines.flow.MutableSharedFlow

class GetTaichiRevenueUpdatedUsecase(private val revenueUpdated: MutableSharedFlow<Double>) {
    operator fun invoke(): MutableSharedFlow<Double> = revenueUpdated
}
