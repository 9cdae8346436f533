/*
 * Maps the port_knocking table to PortKnockingDBModel: the table name goes to the base class, and
 * createItem turns the cursor's current row into one model.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingDBAdapter extends DbAdapterAbstract<PortKnockingDBModel> {

    public PortKnockingDBAdapter(SQLiteDatabase database) {
        super(database, "port_knocking");
    }

    @Override
    protected PortKnockingDBModel createItem(Cursor cursor) {
        return new PortKnockingDBModel(cursor);
    }
}
