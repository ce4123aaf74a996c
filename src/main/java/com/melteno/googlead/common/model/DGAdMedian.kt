/*
 * The mediation kinds an ad can come from: Max or InHouse.
 */
package com.melteno.googlead.common.model

enum class DGAdMedian {
    Max,
    InHouse
}
