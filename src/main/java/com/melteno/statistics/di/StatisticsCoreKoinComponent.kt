package com.melteno.statistics.di

import com.melteno.common.model.config.Setting
import com.melteno.common.model.statistics.Country
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * Resolves from ToolKit's own Koin context (ToolKitKoinContext), not the global one.
 */
abstract class StatisticsCoreKoinComponent : KoinComponent {
    override fun getKoin(): Koin = ToolKitKoinContext.koin

    /** The country ToolKitConfig was given ("US" unless set). */
    fun countryLookup(): Country = Country.of(Setting.config?.country)
}
