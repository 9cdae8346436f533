/*
 * Reads rows of the hosts table and turns them into Host objects for the screens. Each stored row
 * becomes a HostDBModel through createItem. toHost then looks up that row's group and SSH config
 * through the adapters held by AppCacheStore, so those adapters must be set up before either
 * public method is called.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;
import java.util.List;

public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    public HostsDBAdapter(SQLiteDatabase database) {
        super(database, "hosts");
    }

    @Override
    protected HostDBModel createItem(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    /**
     * The stored host with its group and SSH settings, or null when no row has this id.
     */
    public Host getApplicationModel(long id) {
        HostDBModel row = getItemByLocalId(id);
        return row == null ? null : toHost(row);
    }

    /** Every host not deleted, as the lists show them. */
    public List<Host> getItemsForBaseAdapter() {
        List<Host> hosts = new ArrayList<>();
        for (HostDBModel row : getItemListWhichNotDeleted()) {
            hosts.add(toHost(row));
        }
        return hosts;
    }

    /**
     * Each linked row is fetched by its local id, and a null id leaves the group or the SSH
     * settings null. The SSH config id is passed on as stored even when no config row comes back,
     * in which case sshProperties stays null.
     */
    private static Host toHost(HostDBModel row) {
        AppCacheStore store = AppCacheStore.getInstance();
        GroupDBModel group = row.getGroupId() == null ? null
                : store.getGroupDBAdapter().getItemByLocalId(row.getGroupId());
        SshConfigDBModel config = row.getSshConfigId() == null ? null
                : store.getSshConfigDBAdapter().getItemByLocalId(row.getSshConfigId());
        SshProperties sshProperties = config == null ? null : config.convertToSshConfig();
        return new Host(row.getTitle(), row.getAddress(), sshProperties, row.getSshConfigId(),
                row.getTelnetConfigId(), group, row.getIdInDatabase());
    }
}
