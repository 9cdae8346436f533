package com.server.auditor.ssh.client.notifications;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The push token this device got, as stored under "fcm_push_token" (null when none).
 */
public final class PushTokenHolder {

    private final Context context;

    PushTokenHolder(Context context) {
        this.context = context;
    }

    public String getPushToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_push_token", null);
    }

    public void release(Context context) {
        PushTokenProvider.release(this);
    }
}
