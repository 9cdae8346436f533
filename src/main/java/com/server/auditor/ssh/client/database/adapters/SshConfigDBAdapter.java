/*
 * Maps the ssh_configs table to SshConfigDBModel: the base adapter gets the table name, and
 * createItem reads one config from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.SshConfigDBModel;

public class SshConfigDBAdapter extends DbAdapterAbstract<SshConfigDBModel> {

    public SshConfigDBAdapter(SQLiteDatabase database) {
        super(database, "ssh_configs");
    }

    @Override
    protected SshConfigDBModel createItem(Cursor cursor) {
        return new SshConfigDBModel(cursor);
    }
}
