package com.melteno.engage.growth.app

import com.zenbevio.melteno.UnityGame

/** A game level change sends dr_level with the level as its level_complete count. */
internal class GameListener : UnityGame.Listener {
    override fun onGameEvent(name: String?, params: String?) {}
    override fun onGameAccountDidChange(account: String?) {}
    override fun onGameLevelDidChange(level: Int) {
        GrowthApp.triggerDrLevel(level)
    }
    override fun onUserLevelDidChange(level: Int) {}
}
