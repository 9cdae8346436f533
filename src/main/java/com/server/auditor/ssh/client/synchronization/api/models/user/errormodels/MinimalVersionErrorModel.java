package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a 490 answer: this app version is older than the server accepts.
 */
public class MinimalVersionErrorModel {

    @SerializedName("message")
    private String message;

    @Override
    public String toString() {
        return message;
    }
}
