/*
 * Hands out a new PushTokenHolder on each call; the context goes unused.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

public final class PushTokenProvider {

    public static PushTokenHolder getHolder(Context context) {
        return new PushTokenHolder();
    }
}
