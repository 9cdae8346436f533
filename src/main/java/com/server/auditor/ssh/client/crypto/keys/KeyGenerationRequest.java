package com.server.auditor.ssh.client.crypto.keys;

/**
 * What runs once the account's keys are generated and stored.
 */
public interface KeyGenerationRequest {
    void proceed();
}
