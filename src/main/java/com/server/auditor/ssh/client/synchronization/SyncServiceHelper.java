package com.server.auditor.ssh.client.synchronization;

import android.content.Context;

/**
 * Starts the sync service's actions for the app.
 */
public class SyncServiceHelper {

    private final Context context;

    public SyncServiceHelper(Context context) {
        this.context = context;
    }
}
