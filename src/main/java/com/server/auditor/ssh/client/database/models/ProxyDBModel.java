/*
 * A synced proxy row made of a host and a port. The two-argument constructor builds an unsaved
 * proxy, the cursor constructor reads a stored row, and SshConfigDBModel.convertToSshConfig turns
 * it into a Proxy.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class ProxyDBModel extends SyncableModel {

    private final String host;
    private final int port;

    public ProxyDBModel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ProxyDBModel(Cursor cursor) {
        super(cursor);
        host = getString(cursor, "host");
        // The port is a primitive int, so it is never null here.
        port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("host", host);
        values.put("port", port);
        return values;
    }
}
