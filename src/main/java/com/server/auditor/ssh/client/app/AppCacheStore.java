package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Hands out the objects the app shares: preferences, local data adapters and helpers.
 */
public final class AppCacheStore {

    private static final AppCacheStore instance = new AppCacheStore();

    public static AppCacheStore getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getTermiusAppContext());
    }
}
