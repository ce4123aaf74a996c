package com.lanvavo.diguogameshow.anr;

/**
 * ANR source. getName() is the source name stored with each record ("exit_info", "watchdog",
 * "sigquit").
 */
public enum AnrType {
    EXIT_INFO("exit_info"),
    WATCHDOG("watchdog"),
    SIGQUIT("sigquit");

    private final String mName;

    AnrType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
