/*
 * Reads the reply of the subscription endpoint. All three times stay as the server's strings, and
 * each is null when its key is absent.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class UserSubscription {

    @SerializedName("valid_until")
    private String validUntil;
    @SerializedName("server_time")
    private String serverTime;
    @SerializedName("updated_at")
    private String updatedAt;

    public String getValidUntil() {
        return validUntil;
    }

    public String getServerTime() {
        return serverTime;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
