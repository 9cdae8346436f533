/*
 * Holds the body of the trial registration post: the same account fields as User plus the
 * "send_sync_email" flag, all fixed in the constructor. Unlike User, it cannot be parcelled and
 * has no getters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class UserTrial {

    @SerializedName("username")
    private String username;
    @SerializedName("password1")
    private String password1;
    @SerializedName("password2")
    private String password2;
    @SerializedName("send_sync_email")
    private boolean sendSyncEmail;

    public UserTrial(String username, String password1, String password2, boolean sendSyncEmail) {
        this.username = username;
        this.password1 = password1;
        this.password2 = password2;
        this.sendSyncEmail = sendSyncEmail;
    }
}
