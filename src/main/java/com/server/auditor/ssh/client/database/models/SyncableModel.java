/*
 * Base for synced rows. Subclasses call the cursor constructor first, then read their own columns
 * with getLong and getString, and extend toContentValues by adding to the map it returns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.storage.DatabaseModel;

/**
 * A row of a synced table: local id, id on the server (null until synced) and sync status.
 */
public abstract class SyncableModel implements DatabaseModel {

    private long idInDatabase;
    private Long idOnServer;
    private int status;

    /**
     * Used for rows not yet stored, which have local id 0, no server id and status 0.
     */
    protected SyncableModel() {
    }

    protected SyncableModel(Cursor cursor) {
        idInDatabase = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        idOnServer = getLong(cursor, "id_on_server");
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }

    protected static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Checks isNull first, so a SQL NULL comes back as null instead of a number.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public long getIdInDatabase() {
        return idInDatabase;
    }

    public void setIdOnServer(Long idOnServer) {
        this.idOnServer = idOnServer;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public ContentValues toContentValues() {
        // The local _id is left out of the map, so writing these values never sets it.
        ContentValues values = new ContentValues();
        values.put("id_on_server", idOnServer);
        values.put("status", status);
        return values;
    }
}
