/*
 * Keeps process-wide mutable ad state in one object: settings, context flags, banner size, test
 * switches and a lazily built debug JSON object, each holding its default until assigned.
 */
package com.melteno.googlead.common.model

import android.graphics.Point
import androidx.annotation.Keep
import org.json.JSONObject

@Keep
internal object DataTransferStation {

    var isOnlyUseLocalConfig = false

    @JvmStatic
    var settings: DGAdSettings = DGAdSettings(false, false, "", 0, null, 0.0, null, null, null)
    @JvmStatic
    var contextData: DGAdContext = DGAdContext(false, false, false, null, false, false, false)
    var bannerSize: Point = Point(320, 50)

    var isTestAdEnabled = false
    var isUseTestUrl = false

    val debugSettings: JSONObject by lazy { JSONObject() }

}
