/*
 * Wraps a stored Host for the host picker: getConnection returns the host itself as its
 * Connection, and toString supplies the label HostUtils builds for it.
 */
package com.server.auditor.ssh.client.fragments.hosts.local.items;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

/**
 * A stored host offered to the host name field.
 */
public class ConnectionChoice {

    private final Host host;

    public ConnectionChoice(Host host) {
        this.host = host;
    }

    public Connection getConnection() {
        return host;
    }

    @Override
    public String toString() {
        return HostUtils.getDisplayName(host);
    }
}
