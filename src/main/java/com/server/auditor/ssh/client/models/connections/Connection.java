package com.server.auditor.ssh.client.models.connections;

import java.net.URI;

/**
 * Something the app can connect to, named by its ssh:// URI.
 */
public abstract class Connection {

    public abstract URI getUri();
}
