/*
 * A synced SSH key row that exposes only its label column.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class SshKeyDBModel extends SyncableModel {

    private final String label;

    public SshKeyDBModel(Cursor cursor) {
        super(cursor);
        label = getString(cursor, "label");
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Returns the label, so a key prints as its label wherever it is turned into a string.
        return label;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("label", label);
        return values;
    }
}
