/*
 * A synced group row with a title, a parent group id and an SSH config id. The cursor constructor
 * and toContentValues use the same three column names, so a row that is read and then written back
 * keeps its values.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Groups are equal when their titles are.
 */
public class GroupDBModel extends SyncableModel {

    private final String title;
    /**
     * A null parent ends the upward walk that GroupChooserFragment makes through these ids.
     */
    private Long parentGroupId;
    private Long sshConfigId;

    public GroupDBModel(String title) {
        this.title = title;
    }

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        title = getString(cursor, "title");
        parentGroupId = getLong(cursor, "parent_group_id");
        sshConfigId = getLong(cursor, "ssh_config_id");
    }

    public String getTitle() {
        return title;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets a null title be compared without a NullPointerException, and
        // hashCode uses the same form, so equal groups hash alike.
        return o instanceof GroupDBModel && String.valueOf(title).equals(String.valueOf(((GroupDBModel) o).title));
    }

    @Override
    public int hashCode() {
        return String.valueOf(title).hashCode();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", title);
        values.put("parent_group_id", parentGroupId);
        values.put("ssh_config_id", sshConfigId);
        return values;
    }
}
