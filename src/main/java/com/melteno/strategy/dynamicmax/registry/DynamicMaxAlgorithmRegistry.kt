/*
 * Forwards every call unchanged to GeneratedDynamicMaxRegistry. Placement creation, key lookup and
 * max unit-id collection therefore follow the generated key table exactly, including a null
 * placement or an empty list for a key it does not know.
 */
package com.melteno.strategy.dynamicmax.registry

import android.app.Activity
import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

internal object DynamicMaxAlgorithmRegistry {
    fun createPlacement(
        key: String,
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): DynamicMaxPlacement? {
        return GeneratedDynamicMaxRegistry.createPlacement(
            key,
            activity,
            adType,
            algorithmConfig,
            adTypeConfig,
            globalConfig,
            allMediation
        )
    }

    /**
     * True only for keys listed in the generated registry. For any other key, createPlacement
     * returns null and collectMaxUnitIds returns an empty list.
     */
    fun contains(key: String): Boolean {
        return GeneratedDynamicMaxRegistry.contains(key)
    }

    fun collectMaxUnitIds(
        key: String,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): List<String> {
        return GeneratedDynamicMaxRegistry.collectMaxUnitIds(
            key, adType, algorithmConfig, adTypeConfig, globalConfig, allMediation
        )
    }
}
