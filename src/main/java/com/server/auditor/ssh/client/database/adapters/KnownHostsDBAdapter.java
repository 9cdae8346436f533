/*
 * Maps the known_hosts table to KnownHostsDBModel: the table name goes to the base adapter, and
 * createItem reads one entry from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public class KnownHostsDBAdapter extends DbAdapterAbstract<KnownHostsDBModel> {

    public KnownHostsDBAdapter(SQLiteDatabase database) {
        super(database, "known_hosts");
    }

    @Override
    protected KnownHostsDBModel createItem(Cursor cursor) {
        return new KnownHostsDBModel(cursor);
    }
}
