/*
 * Computes the SHA-1 fingerprint of the app's signing certificate, using the context that
 * AppContext stores. It hashes the first package signature and writes the digest as uppercase hex
 * pairs. Any failure goes to AppContext.recordException and yields null.
 */
package com.melteno.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class Security {

    /**
     * SHA-1 fingerprint (AA:BB:...) of the app's signing certificate, or null.
     */
    public static String getCertificateSHA1() {
        Context context = AppContext.getContext();
        if (context == null) return null;
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return null;
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every pair but the first: 20 digest bytes give 40 hex
                // characters plus 19 colons, 59 in all.
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            AppContext.recordException(e);
            return null;
        }
    }
}
