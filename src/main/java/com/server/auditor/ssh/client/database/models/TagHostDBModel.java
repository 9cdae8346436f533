/*
 * A synced link row that joins one tag and one host by their local ids. The two-argument
 * constructor builds a new link, and the cursor constructor reads a stored one.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class TagHostDBModel extends SyncableModel {

    private final long tagId;
    private final long hostId;

    public TagHostDBModel(long tagId, long hostId) {
        this.tagId = tagId;
        this.hostId = hostId;
    }

    public TagHostDBModel(Cursor cursor) {
        super(cursor);
        // Both ids are read as primitive longs, with no null handling.
        tagId = cursor.getLong(cursor.getColumnIndexOrThrow("tag_id"));
        hostId = cursor.getLong(cursor.getColumnIndexOrThrow("host_id"));
    }

    public long getTagId() {
        return tagId;
    }

    public long getHostId() {
        return hostId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("tag_id", tagId);
        values.put("host_id", hostId);
        return values;
    }
}
