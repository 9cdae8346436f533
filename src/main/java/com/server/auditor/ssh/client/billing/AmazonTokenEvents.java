/*
 * Holder for event classes that cannot itself be built; AmazonToken carries one token string as
 * given.
 */
package com.server.auditor.ssh.client.billing;

/**
 * Events about the store purchase token.
 */
public final class AmazonTokenEvents {

    private AmazonTokenEvents() {
    }

    public static class AmazonToken {
        private final String token;

        public AmazonToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
