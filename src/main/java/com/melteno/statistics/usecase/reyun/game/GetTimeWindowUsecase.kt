/*
 * Derives the current day window from the stored first launch time and the wall clock.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.concurrent.TimeUnit

/** The day since the first launch, counting from 1 (24-hour periods). */
class GetTimeWindowUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    suspend operator fun invoke(): Int {
        val firstLaunchTime = timeStatisticsRepository.getFirstLaunchTime()
        if (firstLaunchTime <= 0L) return 1
        // Whole elapsed days plus one: 36 hours after the first launch gives 1 + 1 = 2. A clock
        // set earlier than the launch time stays at day 1.
        return (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstLaunchTime)).toInt().coerceAtLeast(0) + 1
    }
}
