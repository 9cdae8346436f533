package com.server.auditor.ssh.client.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Builds and checks the parts of ssh:// URIs.
 */
public final class UriParser {

    private static final int DEFAULT_SSH_PORT = 22;

    // Dot-separated labels of letters, digits and inner hyphens (IPv4 addresses included).
    private static final Pattern HOSTNAME = Pattern.compile(
            "([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");
    private static final Pattern IPV6 = Pattern.compile("\\[?[0-9A-Fa-f]*:[0-9A-Fa-f:.]*]?");
    // No whitespace and none of the characters that end the user part of a URI.
    private static final Pattern USERNAME = Pattern.compile("[^\\s@:/?#\\[\\]]+");

    private UriParser() {
    }

    public static boolean isValidHostname(String hostname) {
        return hostname != null && hostname.length() <= 253
                && (HOSTNAME.matcher(hostname).matches() || IPV6.matcher(hostname).matches());
    }

    public static boolean isValidUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    /**
     * ssh://userInfo@host:port; no user part when userInfo is null, port 22 when port is not above 0.
     * Null for an invalid host or user, or a port above 65535.
     */
    public static URI buildUri(String userInfo, String host, int port) {
        if (!isValidHostname(host) || (userInfo != null && !isValidUsername(userInfo)) || port > 65535) {
            return null;
        }
        try {
            return new URI("ssh", userInfo, host, port > 0 ? port : DEFAULT_SSH_PORT, null, null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
