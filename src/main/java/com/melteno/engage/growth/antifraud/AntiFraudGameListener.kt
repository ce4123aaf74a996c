package com.melteno.engage.growth.antifraud

import com.zenbevio.melteno.UnityGame

/** A level start counts a game start; a level completed or failed counts a game finish. */
internal class AntiFraudGameListener : UnityGame.ListenerEx {
    override fun onLevelStart(level: Int) {
        AntiFraudState.incrementStartCount(GrowthAntiFraud.currentInstallDayWithRollover())
        AntiFraudEvents.reportGameStart(level)
    }

    override fun onLevelComplete(level: Int) = finish(level)

    override fun onLevelFail(level: Int) = finish(level)

    override fun onLevelExit(level: Int) {}

    private fun finish(level: Int) {
        AntiFraudState.incrementFinishCount(GrowthAntiFraud.currentInstallDayWithRollover())
        AntiFraudEvents.reportGameFinish(level)
    }
}
