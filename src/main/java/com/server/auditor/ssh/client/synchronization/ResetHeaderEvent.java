package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the event bus after a login, so screens showing the account header refresh it.
 */
public class ResetHeaderEvent {
}
