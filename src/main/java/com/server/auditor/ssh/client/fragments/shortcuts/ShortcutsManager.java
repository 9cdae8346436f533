package com.server.auditor.ssh.client.fragments.shortcuts;

import com.server.auditor.ssh.client.app.AppCacheStore;

/**
 * Whether the app's shortcuts are offered, kept in the preferences.
 */
public final class ShortcutsManager {

    private static final String KEY_SHORTCUTS_ENABLED = "key_shortcuts_enabled";

    public static void setEnabled(boolean enabled) {
        AppCacheStore.getInstance().getPreferences().edit().putBoolean(KEY_SHORTCUTS_ENABLED, enabled).apply();
    }
}
