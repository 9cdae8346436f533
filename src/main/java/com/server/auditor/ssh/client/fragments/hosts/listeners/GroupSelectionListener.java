package com.server.auditor.ssh.client.fragments.hosts.listeners;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public interface GroupSelectionListener {

    /** Null when the group was detached. */
    void onGroupSelected(GroupDBModel group);
}
