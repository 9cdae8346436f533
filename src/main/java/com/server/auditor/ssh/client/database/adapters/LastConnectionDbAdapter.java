/*
 * Maps the last_connections table to LastConnectionDbModel: the base adapter gets the table name,
 * and createItem builds one history row from the cursor's current position.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

public class LastConnectionDbAdapter extends DbAdapterAbstract<LastConnectionDbModel> {

    public LastConnectionDbAdapter(SQLiteDatabase database) {
        super(database, "last_connections");
    }

    @Override
    protected LastConnectionDbModel createItem(Cursor cursor) {
        return new LastConnectionDbModel(cursor);
    }
}
