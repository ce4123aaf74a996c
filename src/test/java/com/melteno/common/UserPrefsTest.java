/*
 * Checks that UserPrefs daily counters reset once the stored reset time has passed, while plain
 * keys keep their values. AppContext is set up first with no game activity.
 */
package com.melteno.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

    @Test
    public void dailyValuesResetOnANewDay() {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, null));
        UserPrefs.setIntegerForKey("coins", 5);
        // Daily adds accumulate within a day: 2 then 3 gives 5.
        UserPrefs.addIntegerForKeyDaily("ads", 2);
        UserPrefs.addIntegerForKeyDaily("ads", 3);
        assertEquals(5, UserPrefs.getIntegerForKeyDaily("ads", 0));

        // The stored reset time (next midnight) has passed: a new day.
        UserPrefs.getSharedPreferences().edit().putLong("com.zenbevio.melteno.UserPrefs.daily.reset", 1).commit();
        assertEquals(0, UserPrefs.getIntegerForKeyDaily("ads", 0));
        // The plain key is untouched by the daily reset.
        assertEquals(5, UserPrefs.getIntegerForKey("coins", 0));
    }
}
