package com.melteno.common.ndk;

import com.melteno.common.AppContext;

import java.security.MessageDigest;

/**
 * AES-128-CBC key and IV for the ads' local cache encryption: 16 hex characters each, derived
 * from the app's package name, so what the app writes it can read back.
 */
public class Security {

    public static String getAES128CBCKey() {
        return digest().substring(0, 16);
    }

    public static String getAES128CBCIv() {
        return digest().substring(16, 32);
    }

    private static String digest() {
        try {
            String seed = AppContext.getContext() == null ? "" : AppContext.getContext().getPackageName();
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
