package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.UriParser;

import java.net.URI;

/**
 * A host as the app uses it: its row with the group and SSH settings it links to. The id is 0 until
 * stored.
 */
public class Host extends Connection {

    private final String title;
    private final String address;
    /**
     * The only field that can change after construction, through setSshProperties; getUri reads
     * whichever object is set at the time of the call.
     */
    private SshProperties sshProperties;
    private final Long sshConfigId;
    private final Long telnetConfigId;
    private final GroupDBModel group;
    private final long id;

    public Host(String title, String address, SshProperties sshProperties, Long sshConfigId,
                Long telnetConfigId, GroupDBModel group, Long id) {
        this.title = title;
        this.address = address;
        this.sshProperties = sshProperties;
        this.sshConfigId = sshConfigId;
        this.telnetConfigId = telnetConfigId;
        this.group = group;
        // A null id becomes 0, which HostEditorFragment relies on when it builds a host that has
        // not been stored yet.
        this.id = id == null ? 0 : id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    public void setSshProperties(SshProperties sshProperties) {
        this.sshProperties = sshProperties;
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    public Long getTelnetConfigId() {
        return telnetConfigId;
    }

    public GroupDBModel getGroup() {
        return group;
    }

    public long getId() {
        return id;
    }

    /**
     * ssh://user@address:port from the SSH settings; null when UriParser can't take them.
     */
    @Override
    public URI getUri() {
        // Missing settings or a missing port pass -1, and a missing identity passes a null
        // username. A host without settings therefore asks UriParser for a URI from the address
        // alone.
        Integer port = sshProperties == null ? null : sshProperties.getPort();
        Identity identity = sshProperties == null ? null : sshProperties.getIdentity();
        return UriParser.buildUri(identity == null ? null : identity.getUsername(), address,
                port == null ? -1 : port);
    }
}
