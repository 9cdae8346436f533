package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the app's event bus once the sync server has accepted a store purchase.
 */
public class SubscriptionRestoredEvent {
}
