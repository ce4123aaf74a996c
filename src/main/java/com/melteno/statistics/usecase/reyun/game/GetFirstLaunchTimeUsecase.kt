/*
 * Reads the stored first launch time synchronously, blocking the calling thread until the
 * repository returns.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.runBlocking

/** 0 until a first launch time is saved. */
class GetFirstLaunchTimeUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(): Long = runBlocking { timeStatisticsRepository.getFirstLaunchTime() }
}
