package com.melteno.eventusecase.di

import com.melteno.statistics.di.ToolKitKoinContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/** Resolves from ToolKit's own Koin context. */
abstract class EventCoreKoinComponent : KoinComponent {
    override fun getKoin(): Koin = ToolKitKoinContext.koin
}
