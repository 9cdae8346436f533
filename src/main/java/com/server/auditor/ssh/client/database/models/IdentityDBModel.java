/*
 * A synced identity row holding a title, a username, a password, an optional SSH key id and a
 * visibility flag. SshConfigDBModel.convertToSshConfig reads these fields into an Identity and
 * fetches the key row by sshKeyId.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A visible identity is a saved one, chosen by name; an invisible one holds the credentials typed
 * for one host or group.
 */
public class IdentityDBModel extends SyncableModel {

    private final String title;
    private final String username;
    private final String password;
    /**
     * Null when the identity uses no key. The column is read with getLong, so a NULL stays null
     * instead of becoming 0.
     */
    private final Long sshKeyId;
    private final boolean visible;

    public IdentityDBModel(String title, String username, String password, Long sshKeyId, boolean visible) {
        this.title = title;
        this.username = username;
        this.password = password;
        this.sshKeyId = sshKeyId;
        this.visible = visible;
    }

    public IdentityDBModel(Cursor cursor) {
        super(cursor);
        title = getString(cursor, "title");
        username = getString(cursor, "username");
        password = getString(cursor, "password");
        sshKeyId = getLong(cursor, "ssh_key_id");
        // SQLite has no boolean type, so is_visible is an integer column. Any non-zero value reads
        // as true, and toContentValues writes back 1 or 0, so a stored 5 becomes 1 after one
        // write.
        visible = cursor.getInt(cursor.getColumnIndexOrThrow("is_visible")) != 0;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Long getSshKeyId() {
        return sshKeyId;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", title);
        values.put("username", username);
        values.put("password", password);
        values.put("ssh_key_id", sshKeyId);
        values.put("is_visible", visible ? 1 : 0);
        return values;
    }
}
