package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * The key the sync server gives a logged-in device; every authorized request carries it.
 */
public class ApiKey extends GsonParcelable {

    public static final Creator<ApiKey> CREATOR = creator(ApiKey.class);

    @SerializedName("username")
    private String username;
    @SerializedName("key")
    private String key;

    public ApiKey(String username, String key) {
        this.username = username;
        this.key = key;
    }

    public String getUsername() {
        return username;
    }

    public String getKey() {
        return key;
    }
}
