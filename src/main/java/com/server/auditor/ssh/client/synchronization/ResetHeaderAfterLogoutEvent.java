package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the event bus after a logout, so the account header shows the logged-out state.
 */
public class ResetHeaderAfterLogoutEvent {
}
