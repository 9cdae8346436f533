package com.server.auditor.ssh.client.keymanager;

/**
 * A stored key as the key lists show it.
 */
public class KeyManagerItem {

    private final long id;
    private final String title;

    public KeyManagerItem(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
