/*
 * Reads a stored port-forwarding rule from a cursor and writes the host, local port and remote
 * port back under the same column names, together with the base sync fields.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A port-forwarding rule.
 */
public class RuleDBModel extends SyncableModel {

    private final String host;
    private final int localPort;
    private final int remotePort;

    public RuleDBModel(Cursor cursor) {
        super(cursor);
        host = getString(cursor, "host");
        // Both ports are read as primitive ints with no null handling, unlike the nullable ids
        // that other models read through getLong.
        localPort = cursor.getInt(cursor.getColumnIndexOrThrow("local_port"));
        remotePort = cursor.getInt(cursor.getColumnIndexOrThrow("remote_port"));
    }

    public String getHost() {
        return host;
    }

    public int getLocalPort() {
        return localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("host", host);
        values.put("local_port", localPort);
        values.put("remote_port", remotePort);
        return values;
    }
}
