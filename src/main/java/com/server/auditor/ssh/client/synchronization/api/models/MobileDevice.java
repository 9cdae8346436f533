/*
 * Carries the description of a device for JSON. It is filled only through setters and read by Gson
 * through its fields, so each field's SerializedName is its key.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * This device as the sync server lists it.
 */
public class MobileDevice {

    @SerializedName("token")
    private String token;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("mobile_type")
    private String mobileType;
    @SerializedName("name")
    private String name;
    @SerializedName("sub_name")
    private String subName;
    /**
     * A primitive, so it is always serialized, and it is false unless set.
     */
    @SerializedName("active")
    private boolean active;
    /**
     * Gson by default leaves out fields that are null, so an unset string field is left out of the
     * JSON.
     */
    @SerializedName("push_token")
    private String pushToken;

    public void setToken(String token) {
        this.token = token;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setMobileType(String mobileType) {
        this.mobileType = mobileType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
