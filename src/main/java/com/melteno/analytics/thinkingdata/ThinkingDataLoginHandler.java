/*
 * Callback pair for a login with its account id and for a logout.
 */
package com.melteno.analytics.thinkingdata;

public interface ThinkingDataLoginHandler {
    void onLoggedIn(String accountId);

    void onLoggedOut();
}
