package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

import java.util.List;

/**
 * Stores hosts into the local tables, where the next sync picks them up.
 */
public final class SyncHostsHelper {

    /** The rows of one host; rows with a local id other than 0 are stored already. */
    public static final class HostSyncModel {
        HostDBModel host;
        GroupDBModel group;
        SshConfigDBModel sshConfig;
        IdentityDBModel identity;
        ProxyDBModel proxy;
    }

    private SyncHostsHelper() {
    }

    /**
     * Stores the host with its group, config, identity and proxy, and links it to the tags (stored
     * first when new); gives the host's local id.
     */
    public static long addHosts(HostSyncModel model, List<TagDBModel> tags) {
        AppCacheStore store = AppCacheStore.getInstance();
        if (model.group != null) {
            model.host.setGroupId(model.group.getIdInDatabase() != 0 ? model.group.getIdInDatabase()
                    : store.getGroupDBAdapter().add(model.group));
        }
        if (model.sshConfig != null) {
            if (model.identity != null) {
                model.sshConfig.setIdentityId(model.identity.getIdInDatabase() != 0
                        ? model.identity.getIdInDatabase() : store.getIdentityDBAdapter().add(model.identity));
            }
            if (model.proxy != null) {
                model.sshConfig.setProxyId(store.getProxyDBAdapter().add(model.proxy));
            }
            model.host.setSshConfigId(store.getSshConfigDBAdapter().add(model.sshConfig));
        }
        long hostId = store.getHostDBAdapter().add(model.host);
        for (TagDBModel tag : tags) {
            long tagId = tag.getIdInDatabase() != 0 ? tag.getIdInDatabase() : store.getTagDBAdapter().add(tag);
            store.getTagHostDBAdapter().add(new TagHostDBModel(tagId, hostId));
        }
        return hostId;
    }
}
