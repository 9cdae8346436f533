/*
 * Maps the telnet_configs table to TelnetConfigDBModel: the base adapter gets the table name, and
 * createItem builds one config from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.TelnetConfigDBModel;

public class TelnetConfigDBAdapter extends DbAdapterAbstract<TelnetConfigDBModel> {

    public TelnetConfigDBAdapter(SQLiteDatabase database) {
        super(database, "telnet_configs");
    }

    @Override
    protected TelnetConfigDBModel createItem(Cursor cursor) {
        return new TelnetConfigDBModel(cursor);
    }
}
