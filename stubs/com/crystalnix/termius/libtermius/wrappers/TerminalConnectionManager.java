// Stand-in for the terminal library's TerminalConnectionManager (com.crystalnix.termius.libtermius),
// which is not served by any registry. Only the member the app calls: the merge of a host's SSH
// settings with its group's SSH config.
package com.crystalnix.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public final class TerminalConnectionManager {

    private TerminalConnectionManager() {
    }

    /**
     * Every SSH value the host leaves unset (null) is taken from its group's SSH config; a host
     * without SSH settings gets the group's.
     */
    public static void mergeGroupConfig(Host host) {
        GroupDBModel group = host.getGroup();
        if (group == null || group.getSshConfigId() == null) {
            return;
        }
        SshConfigDBModel config = AppCacheStore.getInstance().getSshConfigDBAdapter()
                .getItemByLocalId(group.getSshConfigId());
        if (config == null) {
            return;
        }
        SshProperties groupProperties = config.convertToSshConfig();
        SshProperties own = host.getSshProperties();
        if (own == null) {
            host.setSshProperties(groupProperties);
            return;
        }
        if (own.getPort() == null) {
            own.setPort(groupProperties.getPort());
        }
        if (own.getIdentity() == null) {
            own.setIdentity(groupProperties.getIdentity());
        }
        if (own.getSshKey() == null) {
            own.setSshKey(groupProperties.getSshKey());
        }
        if (own.getProxy() == null) {
            own.setProxy(groupProperties.getProxy());
        }
        if (own.getUseMosh() == null) {
            own.setUseMosh(groupProperties.getUseMosh());
        }
        if (own.getMoshServerCommand() == null) {
            own.setMoshServerCommand(groupProperties.getMoshServerCommand());
        }
        if (own.getCharset() == null) {
            own.setCharset(groupProperties.getCharset());
        }
    }
}
