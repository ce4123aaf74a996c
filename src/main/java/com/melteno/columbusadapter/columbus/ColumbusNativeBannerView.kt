/*
 * Wraps a Columbus NativeAd so an adapter can show it as a banner. Construction inflates the
 * layout and creates the ad, loadAd starts a request, and the ad's callbacks fill the layout and
 * are forwarded to a BannerListener. Failures go to the listener's onAdError rather than throwing,
 * from a blank unitId to a missing view or an ad that arrives expired or unloaded. ViewDelegate
 * owns the inflated view and binds ad fields into it. Callers use create, then loadAd, then
 * destroy when done.
 */
package com.melteno.columbusadapter.columbus

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.melteno.columbusadapter.R
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError
import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ

/**
 * Columbus Native Banner View
 * 用于在 adapter 中加载/销毁 native ad，并将其展示到自定义 banner view 上
 */
class ColumbusNativeBannerView private constructor(
    private val context: Context,
    private val unitId: String,
    private val bannerListener: BannerListener
) {
    companion object {
        /**
         * Mutable so a different layout can be set before create, and a value of 0 makes
         * construction report MEDIATION_ERROR. Any expected id that the layout lacks is simply
         * skipped when binding.
         */
        var LAYOUT_ID = R.layout.banner_columbus_native

        @JvmStatic
        fun create(context: Context, unitId: String, listener: BannerListener): ColumbusNativeBannerView {
            return ColumbusNativeBannerView(context, unitId, listener)
        }
    }

    private var nativeAd: NativeAd? = null
    /**
     * Built here, before the init block runs, because Kotlin initializes properties and init
     * blocks in source order and initBanner checks this value. It stays null when inflation fails.
     */
    private val viewDelegate: ViewDelegate? = createBannerDelegate()

    interface BannerListener {
        fun onAdLoaded(ad: ColumbusNativeBannerView)
        fun onAdError(ad: ColumbusNativeBannerView, error: NativeAdError?)
        fun onAdClicked(ad: ColumbusNativeBannerView)
        fun onLoggingImpression(ad: ColumbusNativeBannerView)
    }

    init {
        initBanner()
    }

    fun getBannerView(): View? {
        return viewDelegate?.rootView
    }

    private fun initBanner() {
        // Errors here fire during construction, so the listener receives this instance before
        // create has returned it to the caller.
        if (unitId.isBlank()) {
            DGAdLog.e(TAG, "unitId is empty")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (viewDelegate == null) {
            DGAdLog.e(TAG, "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        // The NativeAd is created, and its listener attached, only once a view to bind into
        // exists.
        val ad = try {
            NativeAd(context, unitId)
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "Create native ad error $e")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        nativeAd = ad
        ad.setAdEventListener(object : AdListener {
            override fun onAdLoaded(ad: NativeAd?) {
                onNativeAdLoaded(ad)
            }

            override fun onAdError(error: NativeAdError?) {
                onNativeAdError(error)
            }

            override fun onAdClicked(ad: NativeAd?) {
                onNativeAdClicked(ad)
            }

            override fun onLoggingImpression(ad: NativeAd?) {
                onNativeLoggingImpression(ad)
            }
        })
    }

    /**
     * If construction failed, nativeAd is null and this reports MEDIATION_ERROR again, so the
     * listener can see a second error for the same instance. A null or empty bid is not passed on,
     * and the ad loads without one.
     */
    fun loadAd(bid: String?) {
        DGAdLog.i(TAG, "loadAd: bid = $bid")
        val nativeAd = this.nativeAd
        if (nativeAd == null) {
            DGAdLog.e(TAG, "loadAd: nativeAd is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (!TextUtils.isEmpty(bid)) {
            nativeAd.setBid(bid)
        }
        nativeAd.loadAd()
    }

    /**
     * A load callback is still checked here. A null, expired or not-loaded ad becomes NO_FILL, and
     * only an ad that passes all three checks is bound and reported as loaded.
     */
    private fun onNativeAdLoaded(ad: NativeAd?) {
        if (ad == null) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD is Null! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        if (ad.hasExpired()) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD has expired! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        if (!ad.isAdLoaded) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD is not loaded! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        val viewDelegate: ViewDelegate = viewDelegate ?: kotlin.run {
            DGAdLog.e(TAG, "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        DGAdLog.i(TAG, "onNativeAdLoaded: ad = $ad")
        viewDelegate.bind(ad)
        bannerListener.onAdLoaded(this)
    }

    private fun onNativeAdError(error: NativeAdError?) {
        // Null fields are logged as code 0, an empty message and false, and the possibly null
        // error is passed through unchanged.
        DGAdLog.e(TAG, "onNativeAdError: code = ${error?.errorCode ?: 0}, message = ${error?.errorMessage
                ?: ""}, isFromServerError = ${error?.isFromServerError ?: false}")
        bannerListener.onAdError(this, error)
    }

    private fun onNativeAdClicked(ad: NativeAd?) {
        DGAdLog.i(TAG, "onNativeAdClicked: ad = $ad")
        bannerListener.onAdClicked(this)
    }

    private fun onNativeLoggingImpression(ad: NativeAd?) {
        DGAdLog.i(TAG, "onNativeLoggingImpression: ad = $ad")
        bannerListener.onLoggingImpression(this)
    }

    /**
     * Failures inside the SDK's destroy are logged and swallowed. Clearing nativeAd afterwards
     * makes a later loadAd report MEDIATION_ERROR, and the inflated view is neither detached nor
     * hidden.
     */
    fun destroy() {
        DGAdLog.i(TAG, "destroy")
        try {
            nativeAd?.destroy()
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "destroy error $e")
        }
        nativeAd = null
    }

    private fun createBannerDelegate(): ViewDelegate? {
        val bannerView = createBannerView() ?: return null
        return ViewDelegate(bannerView, unitId)
    }

    private fun createBannerView(): View? {
        val layoutId = LAYOUT_ID
        if (layoutId == 0) {
            DGAdLog.e(TAG, "Banner view id is 0")
            return null
        }
        try {
            // Inflating with no parent drops the layout root's layout parameters, so width
            // MATCH_PARENT and height WRAP_CONTENT are set explicitly afterwards.
            val view: View = LayoutInflater.from(context)
                .inflate(layoutId, null /* root */)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return view
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "Create banner view error $e")
            return null
        }
    }

    /**
     * Holds the inflated root view and fills it from a NativeAd, tolerating children that are
     * missing or of an unexpected type.
     */
    private class ViewDelegate(
        val rootView: View,
        val unitId: String
    ) {
        fun bind(ad: NativeAd) {
            // An ad that has expired by bind time hides the whole banner instead of showing its
            // content.
            if (ad.hasExpired()) {
                DGAdLog.e(TAG, "bind: AD has expired ! ")
                rootView.visibility = View.GONE
                return
            }
            DGAdLog.e(TAG, "bind: ad = $ad")
            rootView.visibility = View.VISIBLE
            // Each text view is hidden when its field is null or empty and shown with the text
            // otherwise, so no blank label is left visible.
            bindTextOrGone(R.id.titleView, ad.adTitle)
            bindTextOrGone(R.id.bodyView, ad.adBody)
            bindTextOrGone(R.id.brandView, ad.adBrand)
            bindTextOrGone(R.id.sponsoredView, ad.sponsored)
            bindTextOrGone(R.id.actionButton, ad.adCallToAction)
            optImageView(R.id.iconView)?.let {
                ad.setIcon(it)
            }
            optMediaView(R.id.mediaView)?.let {
                it.setNativeAd(ad as cioccoiococ)
            }
            ad.registerViewForInteraction(rootView)
        }

        private fun bindTextOrGone(id: Int, text: String?) {
            val textView = optTextView(id) ?: return
            when {
                text.isNullOrEmpty() -> textView.visibility = View.GONE
                else -> {
                    textView.visibility = View.VISIBLE
                    textView.text = text
                }
            }
        }

        /**
         * findViewById gives null for an absent id, and the safe cast gives null for a view of
         * another type; reified T lets that cast check the real type at run time.
         */
        private inline fun <reified T : View> optView(id: Int): T? {
            return rootView.findViewById<View>(id) as? T
        }

        private fun optTextView(id: Int): TextView? {
            return optView(id)
        }

        private fun optImageView(id: Int): ImageView? {
            return optView(id)
        }

        private fun optMediaView(id: Int): MediaView? {
            return optView(id)
        }
    }
}

/**
 * File-private, so the outer class and the nested ViewDelegate log under the same tag.
 */
private const val TAG = "ColumbusNativeBannerView"
