/*
 * Reads the reply of a device login or a device registration, both of which return this type; Gson
 * maps the "api_key" object to ApiKey.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

public class AuthResponseModel {

    @SerializedName("api_key")
    private ApiKey apiKey;

    public ApiKey getApiKey() {
        return apiKey;
    }
}
