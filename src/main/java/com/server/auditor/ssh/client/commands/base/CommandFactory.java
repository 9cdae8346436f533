package com.server.auditor.ssh.client.commands.base;

/**
 * Encodes the commands the app stores and sends.
 */
public interface CommandFactory {

    /**
     * The form a command is stored and sent in; codec.CommandDecoder reads it back.
     */
    String encode(String command);
}
