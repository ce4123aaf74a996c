/*
 * Stores the first launch timestamp and blocks the caller until it is saved; GetTimeWindowUsecase
 * counts day windows from it.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.runBlocking

class SaveFirstLaunchTimeUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(timestamp: Long) = runBlocking { timeStatisticsRepository.saveFirstLaunchTime(timestamp) }
}
