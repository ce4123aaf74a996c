/*
 * Checks VersionRuleMatcher's rule syntax: && clauses bind before ||, a blank rule matches any
 * version, and the unparsable rules shown match nothing.
 */
package com.melteno.data.taichi.datastore.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionRuleMatcherTest {
    private final VersionRuleMatcher m = VersionRuleMatcher.INSTANCE;

    @Test
    public void andBindsTighterThanOr() {
        // 50 meets <100, and 250 meets both >=200 and <=300.
        assertTrue(m.matches(50, "<100||>=200&&<=300"));
        assertTrue(m.matches(250, "<100||>=200&&<=300"));
        // 150 is neither below 100 nor at or above 200, so both branches fail.
        assertFalse(m.matches(150, "<100||>=200&&<=300"));
    }

    @Test
    public void emptyRuleMatchesAndBadRuleDoesNot() {
        assertTrue(m.matches(7, " "));
        assertTrue(m.matches(7, "==7"));
        assertFalse(m.matches(7, ">=x"));
        assertFalse(m.matches(7, "~7"));
    }
}
