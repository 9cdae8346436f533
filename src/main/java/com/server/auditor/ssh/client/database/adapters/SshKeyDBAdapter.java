/*
 * Maps the ssh_keys table to SshKeyDBModel: the table name goes to the base adapter, and
 * createItem builds one key from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    public SshKeyDBAdapter(SQLiteDatabase database) {
        super(database, "ssh_keys");
    }

    @Override
    protected SshKeyDBModel createItem(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }
}
