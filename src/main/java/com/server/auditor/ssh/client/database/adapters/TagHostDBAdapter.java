/*
 * Maps the tag_hosts table to TagHostDBModel: the table name is passed to the base class, and
 * createItem builds one tag-host link from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.TagHostDBModel;

public class TagHostDBAdapter extends DbAdapterAbstract<TagHostDBModel> {

    public TagHostDBAdapter(SQLiteDatabase database) {
        super(database, "tag_hosts");
    }

    @Override
    protected TagHostDBModel createItem(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }
}
