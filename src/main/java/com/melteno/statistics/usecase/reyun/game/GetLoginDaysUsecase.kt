/*
 * Counts the days on which the app was launched, keeping the count and the last counted launch
 * time in TimeStatisticsRepository. On invoke, Country.CN counts a launch that falls on a later
 * calendar day, while any other or null country counts one at least 24 hours after the stored
 * time. Only a counted launch increments the counter and rewrites the stored time, and the stored
 * count is returned either way. getUtcNaturalDay separately gives the 1-based UTC day number since
 * install.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class GetLoginDaysUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {

    companion object {
        const val TAG = "GetLoginDayUsecase"
    }

    /**
     * Both times are cut back to UTC midnight, so the whole-day gap plus one is the day number:
     * the same UTC day gives 1, the next UTC day gives 2, and a current time before the install
     * day gives zero or less.
     */
    fun getUtcNaturalDay(firstInstallTimeMs: Long, currentTimeMs: Long): Int {
        val utcTimeZone = TimeZone.getTimeZone("UTC")
        val calendarInstall = Calendar.getInstance(utcTimeZone)
        val calendarCurrent = Calendar.getInstance(utcTimeZone)

        calendarInstall.timeInMillis = firstInstallTimeMs
        calendarCurrent.timeInMillis = currentTimeMs

        calendarInstall.set(Calendar.HOUR_OF_DAY, 0)
        calendarInstall.set(Calendar.MINUTE, 0)
        calendarInstall.set(Calendar.SECOND, 0)
        calendarInstall.set(Calendar.MILLISECOND, 0)

        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0)
        calendarCurrent.set(Calendar.MINUTE, 0)
        calendarCurrent.set(Calendar.SECOND, 0)
        calendarCurrent.set(Calendar.MILLISECOND, 0)

        val diffMs = calendarCurrent.timeInMillis - calendarInstall.timeInMillis
        val diffDays = (diffMs / (1000 * 60 * 60 * 24)).toInt()

        return diffDays + 1
    }

    suspend operator fun invoke(
        country: Country?,
    ): Int {
        val currentTime = Date().time
        val lastLaunchTime = timeStatisticsRepository.getLastLaunchTime()

        if (!isDomestic(country)) {
            // The saved time moves only when a day is counted, so the 24-hour window runs from the
            // last counted launch, not from the last launch.
            if (isCrossed24Hours(lastLaunchTime, currentTime)) {
                timeStatisticsRepository.incrementLoginDays()
                timeStatisticsRepository.saveLastLaunchTime(currentTime)
            }
        } else {
            if (isCrossedMidnight(lastLaunchTime, currentTime)) {
                timeStatisticsRepository.incrementLoginDays()
                timeStatisticsRepository.saveLastLaunchTime(currentTime)
            }
        }

        return timeStatisticsRepository.getLoginDays()
    }

    private fun isDomestic(country: Country?): Boolean {
        return country == Country.CN
    }

    private fun isCrossed24Hours(time1: Long, time2: Long): Boolean {
        val diff = time2 - time1
        return diff >= 24*60*60*1000
    }

    private fun isCrossedMidnight(time1: Long, time2: Long): Boolean {
        // Year and day of year are read in the device's default time zone, and a later stored year
        // returns false.
        val cal1 = Calendar.getInstance()
        val cal2 = Calendar.getInstance()
        cal1.timeInMillis = time1
        cal2.timeInMillis = time2
        val year1 = cal1.get(Calendar.YEAR)
        val year2 = cal2.get(Calendar.YEAR)

        if (year2 > year1) return true

        if(year2 == year1) {
            val day1 = cal1.get(Calendar.DAY_OF_YEAR)
            val day2 = cal2.get(Calendar.DAY_OF_YEAR)
            return day2 > day1
        }

        return false
    }
}
