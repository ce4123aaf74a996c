/*
 * Reads device facts. The country code comes from the first non-empty of SIM, network,
 * configuration locale and default locale. The emulator check matches Build fields against
 * emulator and Robolectric markers. Available and total RAM come from ActivityManager.
 */
package com.melteno.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceUtil {

    /**
     * SIM country, else network country, else the locale's; upper case.
     */
    public static String getCountryCode(Context context) {
        String code = "";
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getSimCountryIso();
                if (TextUtils.isEmpty(code)) code = tm.getNetworkCountryIso();
            }
            // Uses the first configured locale; its country can be empty, which falls through to
            // the default locale.
            if (TextUtils.isEmpty(code)) code = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        if (TextUtils.isEmpty(code)) code = Locale.getDefault().getCountry();
        // Upper-casing in Locale.US turns, for example, "in" into "IN" whatever the device
        // language; an all-empty chain returns an empty string.
        return code == null ? "" : code.toUpperCase(Locale.US);
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")
                || "robolectric".equals(Build.FINGERPRINT) || "robolectric".equals(Build.HARDWARE);
    }

    /**
     * [0] available and [1] total memory in MB.
     */
    public static double[] getRAM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without an ActivityManager the MemoryInfo keeps its zero fields, so the result is {0.0,
        // 0.0}.
        if (am != null) am.getMemoryInfo(info);
        // Divides by 1048576 (1024 × 1024) bytes per MB; for example, 2147483648 bytes gives
        // 2048.0.
        return new double[]{info.availMem / 1048576.0, info.totalMem / 1048576.0};
    }
}
