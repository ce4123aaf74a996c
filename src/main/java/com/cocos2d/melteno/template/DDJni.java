package com.cocos2d.melteno.template;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Test switches the game turns on through JNI. isTestOn("") asks whether any switch is on.
 */
public class DDJni {
    private static final Set<String> sTestSwitches = new CopyOnWriteArraySet<>();

    public static void setTestOn(String name, boolean on) {
        if (on) {
            sTestSwitches.add(name);
        } else {
            sTestSwitches.remove(name);
        }
    }

    public static boolean isTestOn(String name) {
        return name == null || name.isEmpty() ? !sTestSwitches.isEmpty() : sTestSwitches.contains(name);
    }
}
