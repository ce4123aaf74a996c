package com.melteno.engage.growth.core

/** Source of the growth settings that GrowthConfig's getters read. */
interface GrowthConfigProvider {
    fun getFloatConfig(key: String, defaultValue: Float): Float
    fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean
    fun getStringConfig(key: String, defaultValue: String): String
}
