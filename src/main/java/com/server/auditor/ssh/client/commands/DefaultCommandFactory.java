/*
 * Encodes a command as Base64 of its UTF-8 bytes on a single line, for example "ls" becomes
 * "bHM=".
 */
package com.server.auditor.ssh.client.commands;

import android.util.Base64;

import com.server.auditor.ssh.client.commands.base.CommandFactory;

import java.nio.charset.Charset;

public class DefaultCommandFactory implements CommandFactory {

    @Override
    public String encode(String command) {
        return Base64.encodeToString(command.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
