package com.melteno.strategy.max

/**
 * Channels closed by the remote config, per scene ("init", "fullscreen", "rewardVideo", "banner",
 * "native"): channel id -> value, where "" closes the channel in every scene.
 */
object AdapterChannelBlocker {
    private val blocked = mutableMapOf<String, Map<String, String>>()

    @Synchronized
    fun update(scene: String, channels: Map<String, String>) {
        blocked[scene] = channels.toMap()
    }

}
