/*
 * Makes the on/off tracking decision locally. On the first evaluation for a label, a one-time
 * random draw against the configured percentage may turn tracking off for this install for good,
 * and an explicit user choice overrides everything. Preference keys carry a "LABEL_" prefix,
 * except for TALabel.DEFAULT. Every per-event check allows the event.
 */
package com.melteno.analytics.thinkingdata.control;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.control.config.DefaultConfiguration;
import com.melteno.common.UserPrefs;

import java.util.Random;

/**
 * 埋点开关管理类，本地实现
 */
@SuppressWarnings("UnusedDeclaration")
public class DefaultControl implements IRateControl {

    private final static String TA_USER_ENABLED_KEY = "TA_USER_ENABLED";
    private final static String TA_RAND_KEY = "TA_RAND";
    /**
     * Cached decision. It is null until a stored choice or a failed draw resolves it, or until
     * userEnable sets it.
     */
    private Boolean isTAOn = null;

    private String ta_user_enabled_key = "";
    private String ta_rand_key = "";
    private DefaultConfiguration config;
    private RateControlListener listener;

    public DefaultControl(TALabel label, DefaultConfiguration config, RateControlListener listener) {
        this.config = config;
        this.listener = listener;
        initKey(label);
    }

    /**
     * True once the random-draw marker exists for that label, meaning isOn has already run on this
     * install.
     */
    public static boolean isLegacyUser(TALabel label) {
        if (label == TALabel.DEFAULT) {
            return UserPrefs.contains(TA_RAND_KEY);
        }
        return UserPrefs.contains(String.format("%s_%s", label.toString(), TA_RAND_KEY));
    }

    @Override
    public boolean isOn() {
        if (isTAOn != null) {
            return isTAOn;
        } else if (UserPrefs.contains(ta_user_enabled_key)) {
            isTAOn = isUserEnabled();
            return isTAOn;
        } else {
            // The marker is written before the draw, so the draw happens at most once per install.
            // With rate 30, nextInt(100) values from 30 to 99 (70 of 100) store false, and every
            // later call takes the stored-choice branch. A rate of 100, or no config, skips the
            // draw.
            if (!UserPrefs.contains(ta_rand_key)) {
                UserPrefs.setBoolForKey(ta_rand_key, true);
                if (config != null && config.getRate() != 100) {
                    int rand = new Random().nextInt(100);
                    if (rand >= config.getRate()) {
                        isTAOn = false;
                        UserPrefs.setBoolForKey(ta_user_enabled_key, false);
                        return isTAOn;
                    }
                }
            }
            // This result is not cached, so when no choice is stored, the listener is asked again
            // on every call.
            return listener == null || listener.isOn();
        }
    }

    @Override
    public boolean isUserEnabled() {
        return UserPrefs.getBoolForKey(ta_user_enabled_key, true);
    }

    @Override
    public void userEnable(boolean enabled) {
        isTAOn = enabled;
        UserPrefs.setBoolForKey(ta_user_enabled_key, isTAOn);
    }

    @Override
    public String getEventType(String eventName) {
        return "";
    }

    @Override
    public boolean isEventOnWithType(String type) {
        return true;
    }

    @Override
    public boolean isEventOnWithName(String eventName) {
        return true;
    }

    /**
     * TALabel.DEFAULT uses the bare keys, such as "TA_USER_ENABLED". Any other label uses
     * "<label>_TA_USER_ENABLED" and "<label>_TA_RAND".
     */
    private void initKey(TALabel label) {
        String labelKey;

        if (label == TALabel.DEFAULT) {
            labelKey = "";
        } else {
            labelKey = String.format("%s_", label.toString());
        }
        ta_user_enabled_key = String.format("%s%s", labelKey, TA_USER_ENABLED_KEY);
        ta_rand_key = String.format("%s%s", labelKey, TA_RAND_KEY);
    }

}
