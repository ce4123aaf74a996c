/*
 * Maps algorithm keys to DynamicMaxAlgorithm implementations; "algo_01_density" is the only key
 * and maps to MaxAlgo01. Both public operations build a fresh algorithm through createAlgorithm on
 * every call and delegate the work to it, so no algorithm object is kept between calls. The keys
 * set and the when branch in createAlgorithm must list the same keys, or contains would disagree
 * with what the create paths can build.
 */
package com.melteno.strategy.dynamicmax.registry

import android.app.Activity
import com.melteno.googlead.common.listener.DynamicMaxAlgorithm
import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_01.MaxAlgo01
import org.json.JSONObject

internal object GeneratedDynamicMaxRegistry {
    private val keys: Set<String?>

    init {
        keys = setOf<String?>(
            "algo_01_density"
        )
    }

    fun contains(key: String): Boolean {
        return keys.contains(key)
    }

    fun createPlacement(
        key: String,
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): DynamicMaxPlacement? {
        // A new MaxAlgo01 is made per call; an unknown key gives null here, and the safe call then
        // returns a null placement.
        val algorithm: DynamicMaxAlgorithm? = createAlgorithm(key)
        return algorithm?.createPlacement(
            activity,
            adType,
            algorithmConfig,
            adTypeConfig,
            globalConfig,
            allMediation
        )
    }

    fun collectMaxUnitIds(
        key: String,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): List<String> {
        val algorithm: DynamicMaxAlgorithm? = createAlgorithm(key)
        // An unknown key falls through to the elvis operator, so callers get an empty list rather
        // than null.
        return algorithm?.collectMaxUnitIds(
            adType,
            algorithmConfig,
            adTypeConfig,
            globalConfig,
            allMediation
        ) ?: emptyList<String>()
    }

    /**
     * Adding an algorithm requires a branch here and a matching entry in keys.
     */
    private fun createAlgorithm(key: String): DynamicMaxAlgorithm? {
        return when (key) {
            "algo_01_density" -> MaxAlgo01()
            else -> null
        }
    }
}
