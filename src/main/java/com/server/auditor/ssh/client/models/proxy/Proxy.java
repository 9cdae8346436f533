/*
 * A proxy's host and port; equals and hashCode compare both, with a null host allowed, so
 * ProxyChooserFragment uses equality to skip repeated proxies and to find the current one.
 */
package com.server.auditor.ssh.client.models.proxy;

import java.util.Objects;

public class Proxy {

    private final String host;
    private final int port;

    public Proxy(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Proxy && port == ((Proxy) other).port && Objects.equals(host, ((Proxy) other).host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}
