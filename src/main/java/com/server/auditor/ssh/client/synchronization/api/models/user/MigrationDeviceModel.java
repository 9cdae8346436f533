package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

/**
 * Registers this device again under an old-style key, which the server swaps for a new one.
 */
public class MigrationDeviceModel extends GsonParcelable {

    public static final Creator<MigrationDeviceModel> CREATOR = creator(MigrationDeviceModel.class);

    @SerializedName("push_token")
    private String pushToken;

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
