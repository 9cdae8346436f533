package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * Tag of a key view: the key's id (its place in the panel or popup) and the key itself.
 */
public class KeyTag {

    private final int position;
    private final String key;

    public KeyTag(int position, String key) {
        this.position = position;
        this.key = key;
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }
}
