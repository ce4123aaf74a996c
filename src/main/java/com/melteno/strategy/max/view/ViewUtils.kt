package com.melteno.strategy.max.view

import android.app.Activity
import android.graphics.Point
import android.view.View

object ViewUtils {
    /**
     * Size in pixels of the activity's content view, the parent the banner is laid out in.
     */
    fun getAdParentSize(activity: Activity): Point {
        val content = activity.findViewById<View>(android.R.id.content)!!
        return Point(content.width, content.height)
    }
}
