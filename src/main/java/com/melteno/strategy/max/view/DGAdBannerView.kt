/*
 * Provides a RelativeLayout container for a banner, sized from DataTransferStation.bannerSize and
 * pinned to an edge of its parent. setPosition chooses the top or bottom edge and centres the
 * banner horizontally. It rebuilds the layout params through bannerLayoutParams only when the
 * anchors actually change, and size and rules are recomputed on every rebuild.
 */
package com.melteno.strategy.max.view

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.RelativeLayout
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdDips

class DGAdBannerView(context: Context) : RelativeLayout(context) {

    /**
     * These start as right and bottom, and the first setPosition call switches the horizontal
     * anchor to centre.
     */
    private var mLayoutH = RelativeLayout.ALIGN_PARENT_RIGHT
    private var mLayoutV = RelativeLayout.ALIGN_PARENT_BOTTOM

    init {
        layoutParams = bannerLayoutParams
    }

    fun setPosition(isTop: Boolean) {
        val layoutV = if (isTop) {
            RelativeLayout.ALIGN_PARENT_TOP
        } else {
            RelativeLayout.ALIGN_PARENT_BOTTOM
        }
        setGravity(Gravity.CENTER);
        // Gravity is applied on every call, even when the early return skips rebuilding the
        // params.
        if (mLayoutV == layoutV && mLayoutH == RelativeLayout.CENTER_IN_PARENT) {
            return
        }

        mLayoutV = layoutV
        mLayoutH = RelativeLayout.CENTER_IN_PARENT

        layoutParams = bannerLayoutParams
    }

    private val bannerLayoutParams: RelativeLayout.LayoutParams
        get() {
            val context = context
            val width = getBannerWidthInPixels(context)
            val height = getBannerHeightInPixels(context)
            val params = LayoutParams(width, height)

            val bottomMargin = bottomMargin
            if (bottomMargin > 0) {
                // When a margin is set, the banner is placed by an absolute top offset from the
                // parent's height instead of by rules, and this path requires the context to be an
                // Activity.
                params.topMargin = ViewUtils.getAdParentSize(context as Activity).y - height - bottomMargin
            } else {
                params.addRule(mLayoutV)
                // RelativeLayout.TRUE is the anchor value for parent-relative rules.
                params.addRule(mLayoutH, RelativeLayout.TRUE)
            }

            return params
        }

    private val bottomMargin: Int
        get() = 0

    companion object {

        /**
         * The reference is read once, when the companion object is first used.
         */
        private var bannerSize = DataTransferStation.bannerSize

        fun getBannerWidthInPixels(context: Context): Int {
            // toInt drops any fractional pixel value, rounding toward zero.
            return DGAdDips.asFloatPixels(bannerSize.x, context).toInt()
        }

        fun getBannerHeightInPixels(context: Context): Int {
            return DGAdDips.asFloatPixels(bannerSize.y, context).toInt()
        }
    }
}
