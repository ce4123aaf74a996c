package com.melteno.analytics.thinkingdata;

/**
 * A ThinkingData instance's label. The TA facade takes its string form (toString / valueOf).
 */
public enum TALabel {
    DEFAULT
}
