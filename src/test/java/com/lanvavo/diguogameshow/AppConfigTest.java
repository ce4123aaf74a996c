/*
 * Checks how AppConfig reads game settings. With no cached remote config it returns the passed
 * defaults. Once UserPrefs holds a JSON object under the growth provider's cache key, the cached
 * values win.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melteno.common.UserPrefs;
import com.melteno.engage.growth.core.GrowthRemoteConfigProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void remoteSettingsWinAndDefaultsFillTheGaps() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Nothing is cached yet, so the rate is 100.
        assertEquals(100, AppConfig.getTARate(app));
        assertTrue(AppConfig.getGameFunctionSetting(app, "bl_crash_open", true));
        // The JSON mixes types: the strings "0" and "90.5" and the number 3 are each read back in
        // the type of the default passed to the getter.
        UserPrefs.setStringForKey(GrowthRemoteConfigProvider.CACHE_KEY,
                new JSONObject().put("bl_crash_open", "0").put("bl_low_memory_dedupe_seconds", "90.5")
                        .put("ta_rate", 250).put("ta_off_countries", "cn, RU").put("test_log_event", 3).toString());
        assertFalse(AppConfig.getGameFunctionSetting(app, "bl_crash_open", true));
        assertEquals(90.5f, AppConfig.getGameFunctionSetting(app, "bl_low_memory_dedupe_seconds", 3600f), 0f);
        assertEquals("3", AppConfig.getGameFunctionSetting(app, "test_log_event", ""));
        // A cached 250 does not change the answer from 100.
        assertEquals("a rate is a percentage", 100, AppConfig.getTARate(app));
        // "cn, RU" turns TA off for "ru" despite the different case and the space after the comma.
        // US is not listed, so TA stays on there.
        assertFalse(AppConfig.isTAOn(app, "ru"));
        assertTrue(AppConfig.isTAOn(app, "US"));
    }
}
