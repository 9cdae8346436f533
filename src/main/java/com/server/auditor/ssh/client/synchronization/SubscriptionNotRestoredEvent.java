package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the app's event bus when a store purchase could not be attached to the account.
 */
public class SubscriptionNotRestoredEvent {

    public final String message;

    public SubscriptionNotRestoredEvent(String message) {
        this.message = message;
    }
}
