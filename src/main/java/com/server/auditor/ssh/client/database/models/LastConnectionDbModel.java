/*
 * Connection history rows are built either from a cursor or from a HistoryApiModel, and
 * toContentValues writes the same six columns back.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;

/**
 * A row of the connection history: the connection that was opened and when.
 */
public class LastConnectionDbModel extends SyncableModel {

    private Long deviceId;
    private final String command;
    private final String host;
    private final String username;
    private final int port;
    private final String createdAt;

    public LastConnectionDbModel(Cursor cursor) {
        super(cursor);
        deviceId = getLong(cursor, "device_id");
        command = getString(cursor, "command");
        host = getString(cursor, "host");
        username = getString(cursor, "username");
        // The port is read as a primitive int, unlike device_id, which keeps NULL as null through
        // getLong.
        port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
        createdAt = getString(cursor, "created_at");
    }

    /**
     * A row built from the API model has local id 0, no server id and status 0 from the base
     * constructor. Its deviceId stays null until setDeviceId is called, so saving it before then
     * writes NULL to device_id.
     */
    public LastConnectionDbModel(HistoryApiModel history) {
        command = history.getCommand();
        host = history.getHost();
        username = history.getUsername();
        port = history.getPort();
        createdAt = history.getCreatedAt();
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("device_id", deviceId);
        values.put("command", command);
        values.put("host", host);
        values.put("username", username);
        values.put("port", port);
        values.put("created_at", createdAt);
        return values;
    }
}
