/*
 * Holds an account's "salt" and "hmac_salt" strings as the server's JSON gives them; the getters
 * return them unchanged.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

public class CryptoSpec {

    @SerializedName("salt")
    private String salt;
    @SerializedName("hmac_salt")
    private String hmacSalt;

    public String getBase64Salt() {
        return salt;
    }

    public String getBase64HMacSalt() {
        return hmacSalt;
    }
}
