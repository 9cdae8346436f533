/*
 * Reads the reply of the team-member check; a missing "is_team_member" key reads as false.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class IsTeamMemberResponse {

    @SerializedName("is_team_member")
    private boolean teamMember;

    public boolean isTeamMember() {
        return teamMember;
    }
}
