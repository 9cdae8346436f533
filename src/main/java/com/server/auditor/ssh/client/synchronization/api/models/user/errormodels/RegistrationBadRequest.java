/*
 * Maps the error body of a rejected registration. The server sends a list of messages under
 * "username", and getUsernameError reduces that list to one message.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

import java.util.List;

/**
 * The field errors of a rejected registration.
 */
public class RegistrationBadRequest extends GsonParcelable {

    public static final Creator<RegistrationBadRequest> CREATOR = creator(RegistrationBadRequest.class);

    @SerializedName("username")
    private List<String> username;

    /**
     * Returns only the first message, and null when the key was absent or the list is empty, so
     * callers need not check either case.
     */
    public String getUsernameError() {
        return username == null || username.isEmpty() ? null : username.get(0);
    }
}
