/*
 * Reads the device's Google advertising ID off the main thread and caches it in private
 * SharedPreferences when it differs from the stored value. After a delay it passes the ID to
 * dataUpload, which forwards it to the InMobi unified ID service as an extra, but only if the
 * InMobi SDK is already initialized.
 */
package com.melteno.inmobiadapter

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.inmobi.sdk.InMobiSdk
import com.inmobi.unifiedId.InMobiUnifiedIdService
import com.inmobi.unifiedId.InMobiUserDataModel
import java.util.concurrent.Executors

object InmobiHelper {

    private const val kPreferences = "DGAd_Preferences"
    private const val kPlayAdId = "gps_adid"

    fun inmobiDataUpload(context: Context) {

        DGAdLog.d("version", "inmobi自家封装版本 : 11.3.0.1-android_16_support.1")
        DGAdLog.d("version", "inmobi版本 : 11.3.0.1")

        // A new single-thread executor per call keeps the blocking getAdvertisingIdInfo call off
        // the caller's thread. The shutdown below still lets this already-submitted task run to
        // completion.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val adInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                val adId = adInfo.id
                // A null or empty ID skips both caching and upload, which is also what makes the
                // adId!! below non-null.
                if (!TextUtils.isEmpty(adId)) {
                    val preferences: SharedPreferences =
                        context.getSharedPreferences(
                            kPreferences,
                            Context.MODE_PRIVATE
                        )
                    if (adId != preferences.getString(kPlayAdId, null)) {
                        preferences.edit().putString(kPlayAdId, adId).apply()
                    }

                    // If InMobiSdk is still not initialized when this fires, dataUpload drops the
                    // ID without retrying.
                    DGAdHandler.postInMain({
                        dataUpload(adId!!)
                    }, 3000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun dataUpload(adId: String) {
        if (!InMobiSdk.isSDKInitialized()) {
            return
        }
        val extras: MutableMap<String?, String?> =
            HashMap()
        extras.put("appSpecificUniqueId", adId)
        InMobiUnifiedIdService.push(
            InMobiUserDataModel.Builder()
                .extras(extras)
                .build())
    }

}
