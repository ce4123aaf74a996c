/*
 * Config item as parsed from JSON, where each extra_events entry is a list of DynamicValue counts.
 * toRawEventConfigItem turns those counts into plain ints with toIntArray and copies every other
 * field into a RawEventConfigItem. That item later expands into one EventConfigItem per
 * combination of counts.
 */
package com.melteno.common.model.event

import com.melteno.common.model.config.DynamicValue
import com.melteno.common.model.config.toIntArray

/**
 * An EventConfigItem as it comes from the config JSON: each extra_events count is a list of
 * plain counts or of weighted [count, probability] picks.
 */
data class DynamicEventConfigItem(
    val event: String = "",
    val event_adjust: String = "",
    val platform: String = "",
    val window: Int = 1,
    val probability: Array<Double> = arrayOf(),
    val jr: Int = 0,
    val sc: Int = 0,
    val pc: Int = 0,
    val a: Int = 0,
    val ca: Int = 0,
    val yx: Int = 0,
    val dj: Int = 0,
    val r: Int = 0,
    val l: Int = 1,
    val ga: Int = 0,
    val rf: Int = 0,
    val mf: Int = 0,
    val za: Int = 0,
    val sr: Int = 0,
    val mr: Double = 0.0,
    val srx: Array<Int>? = arrayOf(),
    val lg: LgData? = null,
    val lgr: LgrData? = null,
    val lgr_utc0: LgrData? = null,
    val extra_events: Map<String, List<@JvmSuppressWildcards DynamicValue>>? = null,
    val repeat: Int = 1
) {
    /**
     * Valid only with a non-blank event name and a window and repeat of at least 1.
     */
    fun isValid(): Boolean = event.isNotBlank() && window > 0 && repeat > 0

    /**
     * extra_events stays null when absent, which keeps the final items' extra_events null rather
     * than an empty map.
     */
    fun toRawEventConfigItem(): RawEventConfigItem = RawEventConfigItem(
        event, event_adjust ?: "", platform ?: "", window, probability ?: arrayOf(), jr, sc, pc, a, ca, yx, dj, r, l,
        ga, rf, mf, za, sr, mr, srx, lg, lgr, lgr_utc0,
        extra_events?.mapValues { it.value.toIntArray() }, repeat
    )
}
