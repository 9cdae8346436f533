/*
 * Reads the same username errors for a rejected trial registration. Its own CREATOR rebuilds this
 * subclass rather than the parent.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

public class TrialRegistrationBadRequest extends RegistrationBadRequest {

    public static final Creator<TrialRegistrationBadRequest> CREATOR = creator(TrialRegistrationBadRequest.class);
}
