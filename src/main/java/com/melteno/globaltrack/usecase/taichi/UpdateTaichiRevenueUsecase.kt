package com.melteno.globaltrack.usecase.taichi

import kotlinx.coroutines.flow.MutableSharedFlow

/** Hands paid revenue to the revenue flow's collector (GlobalTrack). */
class UpdateTaichiRevenueUsecase(private val revenueUpdated: MutableSharedFlow<Double>) {
    operator fun invoke(revenue: Double) {
        revenueUpdated.tryEmit(revenue)
    }
}
