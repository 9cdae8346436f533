/*
 * Holds the body of the v1 login post, which the server answers with a bare ApiKey. Both fields
 * are fixed at construction and have no getters, so only Gson reads them when it writes the
 * request.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

public class UserLoginModel extends GsonParcelable {

    /**
     * Lets Android rebuild the object from a parcel.
     */
    public static final Creator<UserLoginModel> CREATOR = creator(UserLoginModel.class);

    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;

    public UserLoginModel(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
