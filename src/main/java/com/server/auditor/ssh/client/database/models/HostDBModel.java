/*
 * A synced host row: title, address and the local ids of its group, SSH config and telnet config.
 * One constructor builds a new host before it is stored, and the other reads a cursor row.
 * toContentValues writes the same five columns on top of the base sync fields.
 * HostsDBAdapter.toHost follows the ids to load the linked rows.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class HostDBModel extends SyncableModel {

    private final String title;
    private final String address;
    /**
     * The group and SSH config ids are mutable, so a host can be relinked after it is created. A
     * null id means no link and is written as SQL NULL.
     */
    private Long groupId;
    private Long sshConfigId;
    private final Long telnetConfigId;

    public HostDBModel(String title, String address, Long groupId, Long sshConfigId, Long telnetConfigId) {
        this.title = title;
        this.address = address;
        this.groupId = groupId;
        this.sshConfigId = sshConfigId;
        this.telnetConfigId = telnetConfigId;
    }

    public HostDBModel(Cursor cursor) {
        super(cursor);
        title = getString(cursor, "title");
        address = getString(cursor, "address");
        groupId = getLong(cursor, "group_id");
        sshConfigId = getLong(cursor, "ssh_config_id");
        telnetConfigId = getLong(cursor, "telnet_config_id");
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    public Long getTelnetConfigId() {
        return telnetConfigId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setSshConfigId(Long sshConfigId) {
        this.sshConfigId = sshConfigId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", title);
        values.put("address", address);
        values.put("group_id", groupId);
        values.put("ssh_config_id", sshConfigId);
        values.put("telnet_config_id", telnetConfigId);
        return values;
    }
}
