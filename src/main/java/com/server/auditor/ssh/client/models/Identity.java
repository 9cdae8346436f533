/*
 * Holds a connection's title, username, password, SSH key and local id, and whether it is a saved
 * (visible) identity. The username, password and key can be changed after construction; the title,
 * id and visibility cannot.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Credentials of a connection. A visible identity is a saved one (with its local id); an invisible
 * one holds the credentials typed for a single host.
 */
public class Identity {

    private String title;
    private String username;
    private String password;
    private SshKeyDBModel sshKey;
    private long id;
    /**
     * Visible identities are the only ones IdentitySelectFragment lists, and HostEditorFragment
     * skips the username check when one is attached.
     */
    private boolean visible;

    /**
     * Leaves every field null, 0 or false, so the identity is invisible and has no id.
     */
    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        // For credentials without a title; the id is 0, since nothing has been stored for them.
        this(null, username, password, sshKey, 0, visible);
    }

    public Identity(String title, String username, String password, SshKeyDBModel sshKey, long id, boolean visible) {
        this.title = title;
        this.username = username;
        this.password = password;
        this.sshKey = sshKey;
        this.id = id;
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SshKeyDBModel getSshKey() {
        return sshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        this.sshKey = sshKey;
    }

    public long getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }
}
