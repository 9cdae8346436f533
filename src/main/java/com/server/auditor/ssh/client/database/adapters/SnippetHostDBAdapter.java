/*
 * Maps the snippet_hosts table to SnippetHostDBModel: the table name goes to the base class, and
 * createItem builds one snippet-host link from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

public class SnippetHostDBAdapter extends DbAdapterAbstract<SnippetHostDBModel> {

    public SnippetHostDBAdapter(SQLiteDatabase database) {
        super(database, "snippet_hosts");
    }

    @Override
    protected SnippetHostDBModel createItem(Cursor cursor) {
        return new SnippetHostDBModel(cursor);
    }
}
