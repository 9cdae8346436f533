/*
 * A synced snippet row whose only own column is title. It is read from a cursor and written back
 * by toContentValues alongside the base sync fields.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class SnippetDBModel extends SyncableModel {

    private final String title;

    public SnippetDBModel(Cursor cursor) {
        super(cursor);
        title = getString(cursor, "title");
    }

    public String getTitle() {
        return title;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", title);
        return values;
    }
}
