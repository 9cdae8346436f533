package com.server.auditor.ssh.client.fragments.hosts.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

/**
 * The host being edited, beside the SSH settings its editors write.
 */
public class HostEditModel {

    /** Null for a host outside any group. */
    public GroupDBModel parentGroup;
}
