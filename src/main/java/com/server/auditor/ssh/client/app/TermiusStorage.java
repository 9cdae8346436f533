/*
 * Singleton that reads app-wide settings from the default shared preferences of the application
 * context, looked up on each call.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide settings that are not part of the account.
 */
public final class TermiusStorage {

    public static final String ANALYTICS_ALLOWED = "analytics_allowed";

    private static final TermiusStorage instance = new TermiusStorage();

    public static TermiusStorage getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getTermiusAppContext());
    }

    public boolean isAnalyticsAllowed() {
        // Defaults to true: analytics stay allowed until the key is stored as false.
        return preferences().getBoolean(ANALYTICS_ALLOWED, true);
    }
}
