/*
 * Turns an intent's data URI and its optional group-name and password extras into a Host. If a
 * stored host matches, that host is reused; otherwise the new host is saved through the sync
 * helper. The group and the tag are both named after the group-name extra, falling back to a fixed
 * default name, and each is taken from the database when an equal one exists.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;
import com.server.auditor.ssh.client.utils.hosts.SyncHostsHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class HostIntentParser {
    /**
     * Returns the stored group that equals a freshly built candidate, found with
     * GroupDBModel.equals, so an existing group is reused. If none matches, the unsaved candidate
     * is returned.
     */
    private static GroupDBModel getOrCreateGroup(String name) {
        if (TextUtils.isEmpty(name)) {
            name = "ConnectBot";
        }

        GroupDBModel group = new GroupDBModel(name);

        List<GroupDBModel> items = AppCacheStore.getInstance()
                .getGroupDBAdapter()
                .getItemList(null);

        return items.contains(group) ? items.get(items.indexOf(group)) : group;
    }

    /**
     * Same lookup as getOrCreateGroup, done for tags.
     */
    private static TagDBModel getOrCreateTag(String name) {
        if (TextUtils.isEmpty(name)) {
            name = "ConnectBot";
        }

        TagDBModel tag = new TagDBModel(name);

        List<TagDBModel> items = AppCacheStore.getInstance()
                .getTagDBAdapter()
                .getItemList(null);

        return items.contains(tag) ? items.get(items.indexOf(tag)) : tag;
    }

    public static Host parseHostFromIntent(Intent intent) {
        Uri uri = intent.getData();
        String groupName = intent.getStringExtra("com.serverauditor.groupname");
        String password = intent.getStringExtra("com.serverauditor.password");

        // The URI is rebuilt from the data's user info, host and port. If UriParser returns null,
        // the method returns null and nothing is stored. A null data URI would throw here.
        URI newUri = UriParser.buildUri(uri.getUserInfo(), uri.getHost(), uri.getPort());
        if (newUri == null)
            return null;

        GroupDBModel group = getOrCreateGroup(groupName);
        TagDBModel groupTag = getOrCreateTag(groupName);

        Identity identity = new Identity(newUri.getUserInfo(), password, null, false);
        SshProperties sshProperties = new SshProperties(newUri.getPort(), null, null, null, identity, false, null);
        Host host = new Host(newUri.getHost(), newUri.getHost(), sshProperties, null, null, group, null);

        List<TagDBModel> tags = new ArrayList<>();
        tags.add(groupTag);

        HostsDBAdapter adapter = AppCacheStore.getInstance().getHostDBAdapter();
        SyncServiceHelper syncServiceHelper = AppCacheStore.getInstance().getSyncServiceHelper();
        HostUtils hostUtils = AppCacheStore.getInstance().getHostUtils(syncServiceHelper);

        List<Host> hosts = adapter.getItemsForBaseAdapter();

        List<Host> foundHosts = new ArrayList<>(); // assume that we can have more than one host with such uri
        // A stored host matches when its URI equals the new host's URI and either both have no
        // group or both groups share a title. Host is reassigned on each match, so the last match
        // is the one returned.
        for (Host h : hosts) {
            if (h.getUri().equals(host.getUri())) {
                if (h.getGroup() == null) {
                    if (host.getGroup() == null) {
                        host = h;
                        foundHosts.add(h);
                    }
                } else {
                    if (host.getGroup() == null) {
                        continue;
                    }

                    if (h.getGroup().getTitle().equals(host.getGroup().getTitle())) {
                        host = h;
                        foundHosts.add(h);
                    }
                }
            }
        }

        // The new host and its group-named tag are saved only when nothing matched. Otherwise the
        // stored host is returned without any write.
        if (foundHosts.isEmpty()) {
            SyncHostsHelper.addHosts(hostUtils.getHostSyncModel(host), tags);
        }

        return host;
    }

}
