package com.server.auditor.ssh.client.notifications;

import android.content.Context;

/**
 * Hands out the one holder of the push token; a holder released by its user is made again on the
 * next request.
 */
public final class PushTokenProvider {

    private static PushTokenHolder sHolder;

    public static synchronized PushTokenHolder getHolder(Context context) {
        if (sHolder == null) {
            sHolder = new PushTokenHolder(context.getApplicationContext());
        }
        return sHolder;
    }

    static synchronized void release(PushTokenHolder holder) {
        if (sHolder == holder) {
            sHolder = null;
        }
    }
}
