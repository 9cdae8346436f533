/*
 * Reads the account's team as two plain strings; each stays null when the server leaves its key
 * out.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class TeamInfo {

    @SerializedName("name")
    private String name;
    @SerializedName("owner")
    private String owner;

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }
}
