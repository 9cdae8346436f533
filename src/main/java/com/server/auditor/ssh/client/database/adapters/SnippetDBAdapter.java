/*
 * Maps the snippets table to SnippetDBModel: the base adapter receives the table name, and
 * createItem reads one snippet from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetDBAdapter extends DbAdapterAbstract<SnippetDBModel> {

    public SnippetDBAdapter(SQLiteDatabase database) {
        super(database, "snippets");
    }

    @Override
    protected SnippetDBModel createItem(Cursor cursor) {
        return new SnippetDBModel(cursor);
    }
}
