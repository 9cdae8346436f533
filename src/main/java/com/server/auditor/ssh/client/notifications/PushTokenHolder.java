package com.server.auditor.ssh.client.notifications;

import android.content.Context;

import com.server.auditor.ssh.client.app.AppCacheStore;

/**
 * The push token this device got, as stored under "fcm_push_token" (null when none).
 */
public final class PushTokenHolder {

    public String getPushToken() {
        return AppCacheStore.getInstance().getPreferences().getString("fcm_push_token", null);
    }

    /** Holds nothing that needs freeing. */
    public void release(Context context) {
    }
}
