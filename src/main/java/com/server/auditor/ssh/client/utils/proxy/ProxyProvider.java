/*
 * Finds the proxy for a group in three steps: the group row by its local id, then the SSH config
 * row by the id the group stores, then the proxy of that config once converted. A null group id, a
 * missing group, a group without a config id, or a missing config row each yields a provider whose
 * proxy is null.
 */
package com.server.auditor.ssh.client.utils.proxy;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * The proxy a group's SSH config names.
 */
public class ProxyProvider {

    private final Proxy proxy;

    private ProxyProvider(Proxy proxy) {
        this.proxy = proxy;
    }

    public static ProxyProvider getForGroup(Long groupId) {
        AppCacheStore store = AppCacheStore.getInstance();
        GroupDBModel group = groupId == null ? null : store.getGroupDBAdapter().getItemByLocalId(groupId);
        SshConfigDBModel config = group == null || group.getSshConfigId() == null ? null
                : store.getSshConfigDBAdapter().getItemByLocalId(group.getSshConfigId());
        return new ProxyProvider(config == null ? null : config.convertToSshConfig().getProxy());
    }

    /** Null when the group has no proxy. */
    public Proxy getProxy() {
        return proxy;
    }
}
