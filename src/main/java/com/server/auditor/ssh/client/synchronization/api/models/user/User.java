/*
 * Carries the body that both the registration post and the password-reset post send. Gson writes
 * the three constructor values under their JSON names. The class can also travel between Android
 * components as a parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

/**
 * An account to register (or whose password to reset); the username is the email.
 */
public class User extends GsonParcelable {

    /**
     * Android looks up this static CREATOR field when it rebuilds a parcelled User.
     */
    public static final Creator<User> CREATOR = creator(User.class);

    @SerializedName("username")
    private String username;
    @SerializedName("password1")
    private String password1;
    /**
     * Both passwords are sent as they are passed; nothing in this class compares them.
     */
    @SerializedName("password2")
    private String password2;

    public User(String username, String password1, String password2) {
        this.username = username;
        this.password1 = password1;
        this.password2 = password2;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword1() {
        return password1;
    }

    public String getPassword2() {
        return password2;
    }
}
