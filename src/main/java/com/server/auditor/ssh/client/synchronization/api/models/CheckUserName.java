package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

public class CheckUserName {

    /**
     * True when an account with the checked username already exists.
     */
    @SerializedName("result")
    private boolean result;

    public boolean getResult() {
        return result;
    }
}
