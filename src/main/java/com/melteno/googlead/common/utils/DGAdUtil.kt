/*
 * Static helpers for the ad layer: a string hash rendered as lowercase hex, a country code
 * resolved through a chain of fallbacks, mapping a network name to DGAdPlatform, a Google-platform
 * check, and toasts gated on the debugger setting. @JvmStatic lets Java callers use these as plain
 * static methods on DGAdUtil.
 */
package com.melteno.googlead.common.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DataTransferStation
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.JvmStatic

object DGAdUtil {
    /**
     * Returns null both for null input and when hashing fails; otherwise the result is 32 hex
     * characters.
     */
    @JvmStatic
    fun md5(str: String?): String? = if (str != null) digest(str, "MD5") else null

    /**
     * Any exception, such as an unknown algorithm name, is swallowed and reported as null. The
     * output has two characters per digest byte.
     */
    @JvmStatic
    fun digest(message: String, algorithm: String): String? {
        return try {
            val bytes = MessageDigest.getInstance(algorithm).digest(
                message.toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )
            var result = StringBuffer()
            // For example, byte 5 becomes 0x105, giving hex "105" and kept as "05"; byte -1 masks
            // to 0xFF, becomes "1ff", and is kept as "ff".
            for (b in bytes) {
                // two lowercase hex digits per byte, keeping leading zeros
                val hex = Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3)
                result.append(hex)
            }
            result.toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tries the SIM country ISO, then the network country ISO, then the first configured locale,
     * and finally the JVM default locale. A null context skips straight to that last step.
     */
    @JvmStatic
    fun getCountryCode(context: Context?): String {
        var countryCode = ""
        if (context != null) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            countryCode = tm.simCountryIso
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = tm.networkCountryIso
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = context.resources.configuration.locales.get(0).country
                }
            }
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().country
        }
        // An empty result is returned as is; otherwise, for example, "us" becomes "US".
        return if (TextUtils.isEmpty(countryCode)) countryCode else countryCode.uppercase(
            Locale.getDefault()
        )
    }

    @JvmStatic
    fun stringToPlatform(network: String): DGAdPlatform {
        return DGAdPlatform.stringToPlatform(network)
    }

    /**
     * Works on a nullable receiver, and null yields false.
     */
    @JvmStatic
    fun DGAdPlatform?.isGoogle(): Boolean = this == DGAdPlatform.Admob || this == DGAdPlatform.GoogleAdManager
    
    /**
     * Does nothing unless the debugger setting is on. With parameters, message is treated as a
     * String.format pattern, and a mismatched pattern throws. Toasts need a Looper thread,
     * normally the main thread.
     */
    @JvmStatic
    fun debugToast(context: Context, message: String, vararg parameters: Any) {
        if(!DataTransferStation.settings.isDebuggerEnabled) return
        if (parameters.isEmpty())
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        else {
            val toastMessage =
                String.format(message, *parameters)
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
