/*
 * Contract for an ad strategy that reads its algorithm, ad-type and global JSON configs, together
 * with the mediation list, to pick unit ids.
 */
package com.melteno.googlead.common.listener

import android.app.Activity
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

interface DynamicMaxAlgorithm {
    fun collectMaxUnitIds(
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): List<String>

    /**
     * Takes the same inputs as collectMaxUnitIds plus an Activity and returns a
     * DynamicMaxPlacement.
     */
    fun createPlacement(
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): DynamicMaxPlacement
}
