package com.melteno.engage.te.model;

/**
 * The strategy a template runs for this user (Gson, field names as in the JSON).
 */
public class TEStrategyInfo {
    private String tplId;
    private String strategyId;

    public String getTplId() { return tplId; }
    public String getStrategyId() { return strategyId; }
}
