package com.melteno.globaltrack.usecase.common

import java.util.concurrent.TimeUnit

/** The day since the first launch, counting from 1; 1 while the first launch is unknown. */
class GetTimeWindowUsecase {
    operator fun invoke(firstLaunchTime: Long): Int {
        if (firstLaunchTime <= 0L) return 1
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstLaunchTime).toInt().coerceAtLeast(0) + 1
    }
}
