package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** Sets the game time to the value the game reports. */
class SaveAppFrontGroundTimeUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(time: Int, unit: TimeUnit) = runBlocking {
        timeStatisticsRepository.saveGameSeconds(unit.toSeconds(time.toLong()), add = false)
    }
}
