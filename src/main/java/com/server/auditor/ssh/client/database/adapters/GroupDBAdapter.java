/*
 * Maps the host_groups table to GroupDBModel: the table name goes to the shared adapter base, and
 * createItem turns the cursor's current row into one group.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public GroupDBAdapter(SQLiteDatabase database) {
        super(database, "host_groups");
    }

    @Override
    protected GroupDBModel createItem(Cursor cursor) {
        return new GroupDBModel(cursor);
    }
}
