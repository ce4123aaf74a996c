/*
 * Checks the sampling controls that decide whether TA tracking is on. DefaultControl draws once
 * against a percentage and stores the outcome. ServerControl picks a rule from a server
 * configuration by country, validFrom and whitelist, then samples event types per user by a hash
 * of the user id. UserPrefs is cleared before each test so a stored draw from another test cannot
 * decide the result.
 */
package com.melteno.analytics.thinkingdata.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.control.config.DefaultConfiguration;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.common.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateControlTest {
    /**
     * Always reports on and ignores matches, so only each control's own rules decide the outcome.
     */
    private static final RateControlListener ON = new RateControlListener() {
        @Override public boolean isOn() { return true; }
        @Override public void onMatchingSuccess() { }
    };

    @Before
    public void setUp() {
        // commit() writes synchronously, so the cleared prefs are in place before the test's first
        // read.
        UserPrefs.getSharedPreferences().edit().clear().commit();
    }

    @Test
    public void defaultControlDrawsOnceAndStoresAnExcludedInstall() {
        // At a rate of 0 the draw excludes the install. That first draw is what makes isLegacyUser
        // true and stores TA_USER_ENABLED as false.
        assertFalse(DefaultControl.isLegacyUser(TALabel.DEFAULT));
        DefaultControl excluded = new DefaultControl(TALabel.DEFAULT, new DefaultConfiguration(0), ON);
        assertFalse(excluded.isOn());
        assertTrue(DefaultControl.isLegacyUser(TALabel.DEFAULT));
        // The next launch reads the stored exclusion instead of drawing again.
        assertFalse(new DefaultControl(TALabel.DEFAULT, new DefaultConfiguration(100), ON).isOn());
        assertFalse(UserPrefs.getBoolForKey("TA_USER_ENABLED", true));
    }

    @Test
    public void serverControlPrefersCountryRuleAndSamplesEventTypes() {
        // Three rules compete. The lowercase "us" rule wins for country US over the newer
        // all-country rule, and the "future" rule is skipped because its validFrom has not
        // arrived. That is why level_up maps to core.
        ServerConfiguration config = new Gson().fromJson("{\"whitelist\":[],\"rules\":["
                + "{\"ruleId\":\"all\",\"createdTime\":2,\"eventType\":[{\"type\":\"biz\",\"rate\":1.0}]},"
                + "{\"ruleId\":\"us\",\"createdTime\":1,\"countries\":[\"us\"],\"eventType\":["
                + "{\"type\":\"core\",\"rate\":1.0,\"events\":[\"level_up\"]},{\"type\":\"biz\",\"rate\":0.0}]},"
                + "{\"ruleId\":\"future\",\"validFrom\":9999999999999,\"createdTime\":3,\"countries\":[\"US\"]}]}",
                ServerConfiguration.class);
        Info.setCountryCode("US");
        Info.setUUId("user-a");
        ServerControl control = new ServerControl(TALabel.DEFAULT, config, ON);

        assertTrue(control.isOn());
        assertEquals("core", control.getEventType("level_up"));
        assertTrue(control.isEventOnWithType("core"));
        // biz has rate 0.0 under the us rule. The assertion expects it on only for a user whose
        // hash mod 100 is exactly 0.
        assertEquals(AccountHashMod.hashAndMod100("user-a") == 0, control.isEventOnWithType("biz"));
    }

    @Test
    public void serverControlIsOffWithoutMatchingRuleUnlessWhitelisted() {
        ServerConfiguration config = new Gson().fromJson("{\"whitelist\":[\"device-1\"],\"rules\":["
                + "{\"ruleId\":\"fr\",\"countries\":[\"FR\"],\"eventType\":[{\"type\":\"biz\",\"rate\":1.0}]}]}",
                ServerConfiguration.class);
        Info.setCountryCode("US");
        Info.setDeviceId("device-2");
        // US matches no rule, so the control stays off until the device id is on the whitelist.
        assertFalse(new ServerControl(TALabel.DEFAULT, config, ON).isOn());
        Info.setDeviceId("device-1");
        assertTrue(new ServerControl(TALabel.DEFAULT, config, ON).isOn());
    }
}
