/*
 * Typed lookups that return the given default when the key is missing or not convertible, plus a
 * case-insensitive contains.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.model.DataTransferStation
import java.util.Locale

// Debug overrides, read from DataTransferStation.debugSettings.

fun fetchBooleanValue(key: String, default: Boolean): Boolean =
    DataTransferStation.debugSettings.optBoolean(key, default)

fun fetchIntValue(key: String, default: Int): Int =
    DataTransferStation.debugSettings.optInt(key, default)

fun fetchStringValue(key: String, default: String): String =
    DataTransferStation.debugSettings.optString(key, default)

/**
 * Both strings are lowercased with Locale.ROOT, so the result does not depend on device language;
 * "AdMob".lowerContains("ADMOB") is true.
 */
fun String.lowerContains(other: String): Boolean =
    lowercase(Locale.ROOT).contains(other.lowercase(Locale.ROOT))
