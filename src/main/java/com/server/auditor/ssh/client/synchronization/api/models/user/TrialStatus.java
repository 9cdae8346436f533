/*
 * Reads the reply of the trial endpoint. A missing "is_active" reads as false, and both times stay
 * as the server's unparsed strings, or null when absent.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class TrialStatus {

    @SerializedName("is_active")
    private boolean active;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("valid_until")
    private String validUntil;

    public boolean isActive() {
        return active;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getValidUntil() {
        return validUntil;
    }
}
