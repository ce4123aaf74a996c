package com.melteno.common.model.statistics

enum class AdType { BANNER, INTERSTITIAL, REWARDED }

enum class AdLevel { HIGH, MEDIUM, LOW }

enum class Country {
    CN, US, OTHER;

    companion object {
        /** The country for an ISO code; OTHER when it is none of the named ones. */
        fun of(code: String?): Country = entries.firstOrNull { it.name.equals(code, true) && it != OTHER } ?: OTHER
    }
}
