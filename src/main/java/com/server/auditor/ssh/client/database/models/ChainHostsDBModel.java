/*
 * One synced row carrying a chaining_hosts text column on top of the base sync fields. The cursor
 * constructor reads that column as stored, and toContentValues writes it back under the same
 * column name.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class ChainHostsDBModel extends SyncableModel {

    private final String chainingHosts;

    public ChainHostsDBModel(Cursor cursor) {
        super(cursor);
        chainingHosts = getString(cursor, "chaining_hosts");
    }

    public String getChainingHosts() {
        return chainingHosts;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("chaining_hosts", chainingHosts);
        return values;
    }
}
