/*
 * A synced link row that ties one snippet to one host by their local ids.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class SnippetHostDBModel extends SyncableModel {

    private final long snippetId;
    private final long hostId;

    public SnippetHostDBModel(Cursor cursor) {
        super(cursor);
        // Both ids are primitive longs read straight from the cursor, not through getLong, so a
        // link row is expected to name both sides.
        snippetId = cursor.getLong(cursor.getColumnIndexOrThrow("snippet_id"));
        hostId = cursor.getLong(cursor.getColumnIndexOrThrow("host_id"));
    }

    public long getSnippetId() {
        return snippetId;
    }

    public long getHostId() {
        return hostId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("snippet_id", snippetId);
        values.put("host_id", hostId);
        return values;
    }
}
