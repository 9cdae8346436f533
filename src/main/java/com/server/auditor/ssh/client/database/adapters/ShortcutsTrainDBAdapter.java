/*
 * Maps the shortcuts_train table to ShortcutsTrainDBModel: the table name is handed to the base
 * adapter, and createItem builds one model from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public ShortcutsTrainDBAdapter(SQLiteDatabase database) {
        super(database, "shortcuts_train");
    }

    @Override
    protected ShortcutsTrainDBModel createItem(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }
}
