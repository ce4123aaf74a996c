/*
 * Reads and writes strings in one private preferences file. Writes use apply, so they return
 * before the data reaches disk.
 */
package com.melteno.googlead.common.utils

import android.content.Context

object DGAdSharedPreferences {
    private const val NAME = "DGAd_Preferences"

    fun getString(context: Context, key: String, default: String?): String? =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, default)

    fun putString(context: Context, key: String, value: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
