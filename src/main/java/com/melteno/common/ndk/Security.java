package com.melteno.common.ndk;

import android.util.Base64;

import com.melteno.common.UserPrefs;

import java.security.SecureRandom;

/**
 * AES-128-CBC key and IV for the ads' local cache encryption: 16 characters each, cut from a
 * random secret made once per install and kept in the app's private preferences, so what the app
 * writes it can read back.
 */
public class Security {

    private static final String KEY_SECRET = "ad_cache_aes128cbc_secret";

    public static String getAES128CBCKey() {
        return secret().substring(0, 16);
    }

    public static String getAES128CBCIv() {
        return secret().substring(16, 32);
    }

    private static synchronized String secret() {
        String secret = UserPrefs.getStringForKey(KEY_SECRET, "");
        if (secret.isEmpty()) {
            // 24 random bytes give 32 Base64 characters.
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            UserPrefs.setStringForKey(KEY_SECRET, secret);
        }
        return secret;
    }
}
