package com.server.auditor.ssh.client.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reads back a command encoded by the app's CommandFactory.
 */
public class CommandDecoder {

    /**
     * A missing or unreadable command decodes to an empty string.
     */
    public String decode(String encodedCommand) {
        if (encodedCommand == null) {
            return "";
        }
        try {
            return new String(Base64.decode(encodedCommand, Base64.NO_WRAP), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
