/*
 * Adds mosh, proxy, SSH key and charset settings to the port and identity from
 * ConnectionRemoteProperties. Each value is nullable, and null means unset. useMosh is read two
 * ways: as a plain on/off, or as the raw Boolean that tells unset from off.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * The SSH settings of a host or group; null values are unset and come from the group's config.
 */
public class SshProperties extends ConnectionRemoteProperties {

    private String moshServerCommand;
    private Proxy proxy;
    /**
     * Separate from the SSH key an attached Identity may carry; both can be set at once.
     */
    private SshKeyDBModel sshKey;
    private Boolean useMosh;
    private String charset;

    /**
     * Argument order: port, mosh command, proxy, key, identity, useMosh, charset.
     * HostEditorFragment passes seven nulls for an all-unset start.
     */
    public SshProperties(Integer port, String moshServerCommand, Proxy proxy, SshKeyDBModel sshKey,
                         Identity identity, Boolean useMosh, String charset) {
        super(port, identity);
        this.moshServerCommand = moshServerCommand;
        this.proxy = proxy;
        this.sshKey = sshKey;
        this.useMosh = useMosh;
        this.charset = charset;
    }

    public String getMoshServerCommand() {
        return moshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        this.moshServerCommand = moshServerCommand;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public SshKeyDBModel getSshKey() {
        return sshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        this.sshKey = sshKey;
    }

    /** Unset counts as off. */
    public boolean isUseMosh() {
        // null gives false, just as Boolean.FALSE does; only Boolean.TRUE gives true.
        return useMosh != null && useMosh;
    }

    /** Null when unset. */
    public Boolean getUseMosh() {
        return useMosh;
    }

    public void setUseMosh(Boolean useMosh) {
        this.useMosh = useMosh;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
