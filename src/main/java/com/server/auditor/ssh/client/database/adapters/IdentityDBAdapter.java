/*
 * Maps the identities table to IdentityDBModel: the base class gets the table name, and createItem
 * builds one identity from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;

public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    public IdentityDBAdapter(SQLiteDatabase database) {
        super(database, "identities");
    }

    @Override
    protected IdentityDBModel createItem(Cursor cursor) {
        return new IdentityDBModel(cursor);
    }
}
