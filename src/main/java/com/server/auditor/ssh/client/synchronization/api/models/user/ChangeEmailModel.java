package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

/**
 * The new email (the account's username) and the hashed password that confirms the change.
 */
public class ChangeEmailModel extends GsonParcelable {

    public static final Creator<ChangeEmailModel> CREATOR = creator(ChangeEmailModel.class);

    @SerializedName("email")
    private String email;
    @SerializedName("password")
    private String password;

    public ChangeEmailModel(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
