/*
 * A telnet config row holding only the base sync fields.
 */
package com.server.auditor.ssh.client.database.models;

import android.database.Cursor;

public class TelnetConfigDBModel extends SyncableModel {

    public TelnetConfigDBModel(Cursor cursor) {
        super(cursor);
    }
}
