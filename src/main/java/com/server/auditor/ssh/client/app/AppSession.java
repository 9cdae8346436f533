package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

/**
 * The account state of the app, kept in the shared preferences.
 */
public final class AppSession {

    public static final String LOGGED_IN = "sa_logged_in";

    private static final AppSession instance = new AppSession();

    public static AppSession getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return AppCacheStore.getInstance().getPreferences();
    }

    public boolean isLoggedIn() {
        return preferences().getBoolean(LOGGED_IN, false);
    }
}
