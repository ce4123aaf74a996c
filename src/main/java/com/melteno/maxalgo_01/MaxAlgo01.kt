/*
 * Implements DynamicMaxAlgorithm by delegating both operations to one MaxAlgo01ConfigParser
 * instance. Placement creation parses per-ad-type settings from algorithmConfig and wraps them
 * with the activity in a MaxAlgo01Placement, while unit-id collection asks the same parser for its
 * list.
 */
package com.melteno.maxalgo_01

import android.app.Activity
import com.melteno.googlead.common.listener.DynamicMaxAlgorithm
import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_01.config.MaxAlgo01ConfigParser
import org.json.JSONObject

class MaxAlgo01 : DynamicMaxAlgorithm {

    private val configParser = MaxAlgo01ConfigParser()

    override fun createPlacement(
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): MaxAlgo01Placement {
        // A fresh placement is built on every call, and the parser instance is the only state
        // shared across calls.
        return MaxAlgo01Placement(configParser.parseAdTypeConfig(adType, algorithmConfig), activity)
    }

    override fun collectMaxUnitIds(
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<String>
    ): List<String> {
        return configParser.collectMaxUnitIds(adType, algorithmConfig)
    }
}
