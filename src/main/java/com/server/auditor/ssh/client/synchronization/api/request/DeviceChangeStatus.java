/*
 * A request body with one "active" flag, fixed when the object is built and written by Gson.
 */
package com.server.auditor.ssh.client.synchronization.api.request;

import com.google.gson.annotations.SerializedName;

public class DeviceChangeStatus {

    @SerializedName("active")
    private boolean active;

    public DeviceChangeStatus(boolean active) {
        this.active = active;
    }
}
