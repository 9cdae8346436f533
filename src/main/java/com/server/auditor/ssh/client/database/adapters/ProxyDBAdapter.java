/*
 * Maps the proxies table to ProxyDBModel: the base adapter gets the table name, and createItem
 * reads one proxy from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyDBAdapter extends DbAdapterAbstract<ProxyDBModel> {

    public ProxyDBAdapter(SQLiteDatabase database) {
        super(database, "proxies");
    }

    @Override
    protected ProxyDBModel createItem(Cursor cursor) {
        return new ProxyDBModel(cursor);
    }
}
