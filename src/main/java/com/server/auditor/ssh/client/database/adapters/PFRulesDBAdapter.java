/*
 * Maps the pf_rules table to RuleDBModel: the base adapter receives the table name, and createItem
 * reads one rule from the cursor's current row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class PFRulesDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public PFRulesDBAdapter(SQLiteDatabase database) {
        super(database, "pf_rules");
    }

    @Override
    protected RuleDBModel createItem(Cursor cursor) {
        return new RuleDBModel(cursor);
    }
}
