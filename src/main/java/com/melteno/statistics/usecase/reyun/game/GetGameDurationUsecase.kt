/*
 * Exposes the repository's game-duration flow unchanged; GetStatisticsDataUsecase combines it as
 * its first value.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.flow.Flow

/** Game time in whole minutes. */
class GetGameDurationUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(): Flow<Int> = timeStatisticsRepository.getGameDuration()
}
