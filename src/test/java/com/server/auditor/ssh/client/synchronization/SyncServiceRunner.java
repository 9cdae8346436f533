package com.server.auditor.ssh.client.synchronization;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Runs the sync service on the intents the app started, as the system would, until none is left. */
public final class SyncServiceRunner {

    private SyncServiceRunner() {
    }

    public static void runStartedIntents() {
        SyncIntentService service = null;
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildIntentService(SyncIntentService.class, intent).create().get();
            }
            service.onHandleIntent(intent);
            ShadowLooper.idleMainLooper();
        }
    }
}
