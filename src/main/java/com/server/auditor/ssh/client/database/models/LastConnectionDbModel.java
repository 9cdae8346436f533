package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the connection history.
 */
public class LastConnectionDbModel extends SyncableModel {

    private Long deviceId;

    public LastConnectionDbModel(Cursor cursor) {
        super(cursor);
        deviceId = getLong(cursor, "device_id");
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("device_id", deviceId);
        return values;
    }
}
