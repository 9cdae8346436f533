/*
 * Holds the fields Gson fills from one decoded history command. Each getter returns its field
 * exactly as read, so a key missing from the JSON leaves its string null and the port 0.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

/**
 * A decoded history command of "version_code" 1: the connection that was opened.
 */
public class HistoryApiModel {

    @SerializedName("command")
    private String command;
    @SerializedName("host")
    private String host;
    @SerializedName("username")
    private String username;
    /**
     * An int cannot be null, so a missing "port" reads as 0 and cannot be told apart from a sent
     * 0.
     */
    @SerializedName("port")
    private int port;
    /**
     * Kept as the server's text; nothing in this class parses it into a date.
     */
    @SerializedName("created_at")
    private String createdAt;

    public String getCommand() {
        return command;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public int getPort() {
        return port;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
