/*
 * Checks that DGAdCryptUtils' AES-128 CBC helpers round-trip a small JSON cache, and that clearing
 * the app's shared preferences through UserPrefs changes the ciphertext of the same input.
 */
package com.melteno.googlead.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DGAdCryptUtilsTest {

    @Test
    public void eachInstallEncryptsItsCacheWithItsOwnKey() {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, null));
        byte[] cache = "{\"ad_unit\":\"admob_rv_1\"}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = DGAdCryptUtils.aes128CBCEncrypt(cache);
        assertArrayEquals(cache, DGAdCryptUtils.aes128CBCDecrypt(encrypted));

        // the app's data cleared, as on another install: the same cache encrypts differently
        UserPrefs.getSharedPreferences().edit().clear().commit();
        assertFalse(Arrays.equals(encrypted, DGAdCryptUtils.aes128CBCEncrypt(cache)));
    }
}
