package com.server.auditor.ssh.client.commands.base;

/**
 * Encodes the commands the app stores and sends.
 */
public interface CommandFactory {
}
