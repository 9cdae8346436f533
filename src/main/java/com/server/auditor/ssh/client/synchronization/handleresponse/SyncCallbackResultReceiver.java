package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Hears the sync service's replies: the result code and the reply bundle ("bundle_action" names
 * the action).
 */
public interface SyncCallbackResultReceiver {
    void onServiceCallback(int resultCode, Bundle resultData);
}
