package com.melteno.common.model.event

/**
 * An event config item whose extra_events may list several counts for an event.
 */
data class RawEventConfigItem(
    val event: String,
    val event_adjust: String,
    val platform: String,
    val window: Int,
    val probability: Array<Double>,
    val jr: Int,
    val sc: Int,
    val pc: Int,
    val a: Int,
    val ca: Int,
    val yx: Int,
    val dj: Int,
    val r: Int,
    val l: Int,
    val ga: Int,
    val rf: Int,
    val mf: Int,
    val za: Int,
    val sr: Int,
    val mr: Double,
    val srx: Array<Int>?,
    val lg: LgData?,
    val lgr: LgrData?,
    val lgr_utc0: LgrData?,
    val extra_events: Map<String, List<Int>>?,
    val repeat: Int
) {
    /**
     * One EventConfigItem per combination of the listed counts ({"open": [3, 5]} gives two items);
     * an event with no count is left out.
     */
    fun toEventConfigItems(): List<EventConfigItem> {
        var combinations: List<Map<String, Int>> = listOf(emptyMap())
        extra_events?.forEach { (name, counts) ->
            if (counts.isNotEmpty()) {
                combinations = combinations.flatMap { map -> counts.map { map + (name to it) } }
            }
        }
        return combinations.map { extra ->
            EventConfigItem(
                event, event_adjust, platform, window, probability, jr, sc, pc, a, ca, yx, dj, r, l,
                ga, rf, mf, za, sr, mr, srx, lg, lgr, lgr_utc0,
                if (extra_events == null) null else extra, repeat
            )
        }
    }
}

data class RawEventConfig(val eventConfigItemList: List<RawEventConfigItem>) {
    fun toEventConfig(): EventConfig =
        EventConfig(eventConfigItemList.flatMap { it.toEventConfigItems() }.toMutableList())
}
