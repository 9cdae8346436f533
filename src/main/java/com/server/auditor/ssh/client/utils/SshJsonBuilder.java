/*
 * Produces the JSON text of an ssh command with command, host, username and port fields, such as
 * {"command":"ssh","host":"h","username":"u","port":22}.
 */
package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.commands.DefaultCommandFactory;
import com.server.auditor.ssh.client.commands.base.CommandFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util for building JSON strings of SSH commands
 */
public class SshJsonBuilder {

    private final static CommandFactory commandFactory = new DefaultCommandFactory();

    public static String buildSshCommand(final String host,
                                         final String username, final int port)
            throws JSONException {

        JSONObject sshCommand = new JSONObject();
        // Android's JSONObject.put removes the key when the value is null, so a null host or
        // username is left out of the output.
        sshCommand.put("command", "ssh").put("host", host)
                .put("username", username).put("port", port);
                return sshCommand.toString();
    }
}
