package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

/**
 * One history entry as the server lists it: the encoded command and the device that sent it.
 */
public class HistoryRemote {

    @SerializedName("command")
    private String command;
    @SerializedName("device")
    private Device device;

    public String getCommand() {
        return command;
    }

    public Device getDevice() {
        return device;
    }

    public static class Device {

        @SerializedName("id")
        private Long id;

        public Long getId() {
            return id;
        }
    }
}
