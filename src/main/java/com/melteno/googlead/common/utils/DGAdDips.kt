/*
 * Converts dp to pixels using display density; 50 dp at density 2 gives 100.0 px.
 */
package com.melteno.googlead.common.utils

import android.content.Context
import android.util.TypedValue

object DGAdDips {
    fun asFloatPixels(dips: Int, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips.toFloat(), context.resources.displayMetrics)
}
