/*
 * Holds the body that both the device login and the team-member check post. The username and
 * password are fixed in the constructor, and the push token is set afterwards. Until setPushToken
 * runs, the token is null; it is written as JSON null only by a Gson that serializes nulls, such
 * as the one getAuthSyncRestInterface builds.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

/**
 * A device login: the username with the hashed password.
 */
public class UserAuthModel extends GsonParcelable {

    /**
     * The field Android reads to rebuild this object from a parcel.
     */
    public static final Creator<UserAuthModel> CREATOR = creator(UserAuthModel.class);

    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("push_token")
    private String pushToken;

    public UserAuthModel(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
