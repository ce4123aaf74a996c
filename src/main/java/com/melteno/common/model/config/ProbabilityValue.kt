package com.melteno.common.model.config

import kotlin.random.Random

/**
 * A value picked with the given weight.
 */
data class ProbabilityValue<T>(val value: T, val probability: Double)

/**
 * Weighted pick: each item's chance is its probability over the total.
 */
fun <T> random(items: List<ProbabilityValue<T>>, random: Random = Random.Default): ProbabilityValue<T> {
    require(items.isNotEmpty()) { "no items" }
    val total = items.sumOf { it.probability.coerceAtLeast(0.0) }
    var point = random.nextDouble() * total
    for (item in items) {
        point -= item.probability.coerceAtLeast(0.0)
        if (point < 0) return item
    }
    return items.last { it.probability > 0 || total <= 0 }
}
