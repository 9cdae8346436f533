package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.Identity;

/**
 * What every remote connection has: a port and an identity, either of them possibly unset (null).
 */
public abstract class ConnectionRemoteProperties {

    private Integer port;
    private Identity identity;

    protected ConnectionRemoteProperties(Integer port, Identity identity) {
        this.port = port;
        this.identity = identity;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
