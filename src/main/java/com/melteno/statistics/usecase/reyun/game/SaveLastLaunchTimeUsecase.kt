/*
 * Stores the last launch time through the repository, blocking the calling thread until the save
 * returns.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.runBlocking

class SaveLastLaunchTimeUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(time: Long) = runBlocking { timeStatisticsRepository.saveLastLaunchTime(time) }
}
