/*
 * Gson fills these fields by name from each entry of the server's abtests array. There are no
 * setters, so the values change only when a new answer is parsed.
 */
package com.melteno.engage.te.model;

/**
 * One A/B test as the TE server sends it (Gson, field names as in the JSON).
 */
public class TEABtestConfig {
    public static class AbGroup {
        private String abGroupId;

        public String getAbGroupId() { return abGroupId; }
    }

    private String id;
    private String experimentTplId;
    private String expId;
    private int experimentStatus;
    private int activateMod;
    private int timeDuration;
    /**
     * Declared as Object, so Gson gives a generic tree of maps and lists instead of a typed class.
     */
    private Object activateConditions;
    private AbGroup abGroup;

    public String getId() { return id; }
    public String getExperimentTplId() { return experimentTplId; }
    public String getExpId() { return expId; }
    public int getExperimentStatus() { return experimentStatus; }
    public int getActivateMod() { return activateMod; }
    public int getTimeDuration() { return timeDuration; }
    public Object getActivateConditions() { return activateConditions; }
    public AbGroup getAbGroup() { return abGroup; }
}
