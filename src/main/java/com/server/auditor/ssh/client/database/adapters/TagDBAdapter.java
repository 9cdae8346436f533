/*
 * Maps the tags table to TagDBModel: the base adapter receives the table name, and createItem
 * reads one tag from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagDBAdapter extends DbAdapterAbstract<TagDBModel> {

    public TagDBAdapter(SQLiteDatabase database) {
        super(database, "tags");
    }

    @Override
    protected TagDBModel createItem(Cursor cursor) {
        return new TagDBModel(cursor);
    }
}
