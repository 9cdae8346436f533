/*
 * Binds the generic adapter to the chain_hosts table; createItem builds one ChainHostsDBModel from
 * the cursor's current row for each row read.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;

public class ChainHostsDBAdapter extends DbAdapterAbstract<ChainHostsDBModel> {

    public ChainHostsDBAdapter(SQLiteDatabase database) {
        super(database, "chain_hosts");
    }

    @Override
    protected ChainHostsDBModel createItem(Cursor cursor) {
        return new ChainHostsDBModel(cursor);
    }
}
