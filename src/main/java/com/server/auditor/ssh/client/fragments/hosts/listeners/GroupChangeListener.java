package com.server.auditor.ssh.client.fragments.hosts.listeners;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public interface GroupChangeListener {

    /** Null when the group was detached. */
    void onGroupChanged(GroupDBModel group);
}
