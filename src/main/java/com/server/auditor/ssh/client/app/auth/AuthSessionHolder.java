package com.server.auditor.ssh.client.app.auth;

import com.server.auditor.ssh.client.app.AppCacheStore;

public enum AuthSessionHolder {
    INSTANCE;

    /**
     * A login went through, so requests are no longer held back as unauthorized.
     */
    public void onAuthorized() {
        AppCacheStore.getInstance().getPreferences().edit().remove("unauthorized_request").apply();
    }
}
