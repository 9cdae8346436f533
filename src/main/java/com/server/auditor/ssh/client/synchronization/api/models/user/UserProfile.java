/*
 * Reads the account profile that the profile endpoint returns. Gson fills each field from its JSON
 * key. The booleans read false when their key is missing, while userId and planType stay null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class UserProfile {

    /**
     * A boxed Long, so callers must check for null before they unbox it.
     */
    @SerializedName("user_id")
    private Long userId;
    @SerializedName("plan_type")
    private String planType;
    @SerializedName("pro_mode")
    private boolean proMode;
    @SerializedName("email_verified")
    private boolean emailVerified;
    @SerializedName("has_team")
    private boolean hasTeam;
    @SerializedName("two_factor_auth")
    private boolean twoFactorAuth;

    public Long getUserId() {
        return userId;
    }

    public String getPlanType() {
        return planType;
    }

    public boolean isProMode() {
        return proMode;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isHasTeam() {
        return hasTeam;
    }

    public boolean isTwoFactorAuth() {
        return twoFactorAuth;
    }
}
