/*
 * Holds a rule's version bounds and a version list as plain strings. Each getter returns null for
 * a field that was never set.
 */
package com.melteno.analytics.thinkingdata.control.config.rule;

import java.util.List;

public class AppVersion {
    private String maxVersion;
    private String minVersion;
    private List<String> versionList;

    public String getMaxVersion() {
        return maxVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public List<String> getVersionList() {
        return versionList;
    }
}
