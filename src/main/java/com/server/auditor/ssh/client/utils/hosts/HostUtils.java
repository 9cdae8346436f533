package com.server.auditor.ssh.client.utils.hosts;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class HostUtils {

    /** The title, or the address when the title is empty. */
    public static String getDisplayName(Host host) {
        return TextUtils.isEmpty(host.getTitle()) ? host.getAddress() : host.getTitle();
    }

    /**
     * The rows that store the host: the host, its group, and the SSH config with its identity and
     * proxy. A saved (visible) identity is linked as it is; typed credentials get a row of their own.
     */
    public SyncHostsHelper.HostSyncModel getHostSyncModel(Host host) {
        SyncHostsHelper.HostSyncModel model = new SyncHostsHelper.HostSyncModel();
        model.host = new HostDBModel(host.getTitle(), host.getAddress(), null, host.getSshConfigId(),
                host.getTelnetConfigId());
        model.group = host.getGroup();
        SshProperties properties = host.getSshProperties();
        if (properties != null && host.getSshConfigId() == null) {
            model.sshConfig = new SshConfigDBModel(properties);
            Identity identity = properties.getIdentity();
            if (identity != null && identity.isVisible()) {
                model.identity = AppCacheStore.getInstance().getIdentityDBAdapter().getItemByLocalId(identity.getId());
            } else if (identity != null) {
                model.identity = new IdentityDBModel(identity.getTitle(), identity.getUsername(),
                        identity.getPassword(), identity.getSshKey() == null ? null
                        : identity.getSshKey().getIdInDatabase(), false);
            }
            if (properties.getProxy() != null) {
                model.proxy = new ProxyDBModel(properties.getProxy().getHost(), properties.getProxy().getPort());
            }
        }
        return model;
    }
}
