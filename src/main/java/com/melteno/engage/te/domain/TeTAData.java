/*
 * Remembers, for each test id, whether the enter-group event was sent, so it goes out once even
 * across launches; each set writes the whole map back to prefs.
 */
package com.melteno.engage.te.domain;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Which test ids have had their one-time "enter group" TA event, kept in TeUserPrefs.
 */
public class TeTAData {
    private static final String KEY = "enterGroupData";
    private final TeUserPrefs userPrefs;
    private final Map<String, Boolean> enterGroup;

    public TeTAData(TeUserPrefs prefs) {
        userPrefs = prefs;
        enterGroup = prefs.getMap(KEY, new TypeToken<Map<String, Boolean>>(){}.getType());
    }

    public boolean getEnterGroupData(String id) {
        // An id with no entry reads as false, so a test not seen before counts as not sent.
        return Boolean.TRUE.equals(enterGroup.get(id));
    }

    public void setEnterGroup(String id, boolean sent) {
        enterGroup.put(id, sent);
        userPrefs.putMap(KEY, enterGroup);
    }
}
