/*
 * A synced tag row holding a title. TagHostDBModel links tags to hosts by local id.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Tags are equal when their titles are.
 */
public class TagDBModel extends SyncableModel {

    private final String title;

    public TagDBModel(String title) {
        this.title = title;
    }

    public TagDBModel(Cursor cursor) {
        super(cursor);
        title = getString(cursor, "title");
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Titles are compared through String.valueOf, so a null title does not throw. The local id
        // and the status are ignored, so a new tag equals a stored tag with the same title.
        return o instanceof TagDBModel && String.valueOf(title).equals(String.valueOf(((TagDBModel) o).title));
    }

    @Override
    public int hashCode() {
        return String.valueOf(title).hashCode();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", title);
        return values;
    }
}
