package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.hosts.SyncHostsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostIntentParserTest {

    private static Intent link(String uri, String group) {
        // Each link carries the password extra secret; the group extra may be null.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .putExtra("com.serverauditor.groupname", group)
                .putExtra("com.serverauditor.password", "secret");
    }

    private static String open(Intent intent) {
        return Robolectric.buildActivity(SshNavigationDrawerActivity.class, intent).setup().get()
                .getTitle().toString();
    }

    private static List<HostDBModel> hosts() {
        return AppCacheStore.getInstance().getHostDBAdapter().getAllItems();
    }

    @Test
    public void launcherStoresLinkedHostOnce() {
        assertEquals("example.com", open(link("ssh://alice@example.com:2222", "Work")));
        assertEquals("lab.example", open(link("ssh://bob@lab.example", null)));
        // Repeating the first link adds no row.
        assertEquals("example.com", open(link("ssh://alice@example.com:2222", "Work")));
        // An underscore in the host name and a port above 65535 are refused, so only two rows
        // remain.
        open(link("ssh://bad_host:22", "Work"));
        open(link("ssh://alice@example.com:70000", "Work"));

        List<HostDBModel> rows = hosts();
        assertEquals(2, rows.size());
        AppCacheStore store = AppCacheStore.getInstance();
        List<String> groups = new ArrayList<>();
        for (GroupDBModel group : store.getGroupDBAdapter().getAllItems()) {
            groups.add(group.getTitle());
        }
        // The link without a group was filed under a ConnectBot group.
        assertEquals("[Work, ConnectBot]", groups.toString());
        // Two tags and two tag-host links, one of each per stored host.
        assertEquals(2, store.getTagDBAdapter().getAllItems().size());
        assertEquals(2, store.getTagHostDBAdapter().getAllItems().size());

        Host first = store.getHostDBAdapter().getApplicationModel(rows.get(0).getIdInDatabase());
        assertEquals("Work", first.getGroup().getTitle());
        assertEquals(Integer.valueOf(2222), first.getSshProperties().getPort());
        assertEquals("alice", first.getSshProperties().getIdentity().getUsername());
        assertEquals("secret", first.getSshProperties().getIdentity().getPassword());
        Host second = store.getHostDBAdapter().getApplicationModel(rows.get(1).getIdInDatabase());
        // The link with no port gets 22.
        assertEquals(Integer.valueOf(22), second.getSshProperties().getPort());
    }

    @Test
    public void matchesByUriAndGroupTitle() {
        Host stored = HostIntentParser.parseHostFromIntent(link("ssh://alice@example.com:22", "Work"));
        // A host stored by this call still reports id 0. The row id shows up only on a later
        // match.
        assertEquals(0, stored.getId());
        // No port means 22, so this matches the stored row and returns its id.
        Host again = HostIntentParser.parseHostFromIntent(link("ssh://alice@example.com", "Work"));
        assertEquals(hosts().get(0).getIdInDatabase(), again.getId());
        assertEquals(1, hosts().size());

        // Another group title, user or port is another host.
        HostIntentParser.parseHostFromIntent(link("ssh://alice@example.com:22", "Home"));
        HostIntentParser.parseHostFromIntent(link("ssh://carol@example.com:22", "Work"));
        HostIntentParser.parseHostFromIntent(link("ssh://alice@example.com:23", "Work"));
        assertEquals(4, hosts().size());

        // A stored host without a group never matches a link, which always has one.
        SshProperties ssh = new SshProperties(22, null, null, null, new Identity("dave", null, null, false), null, null);
        Host plain = new Host("x", "plain.org", ssh, null, null, null, null);
        // Stored through the sync helper with no tags and no group.
        SyncHostsHelper.addHosts(AppCacheStore.getInstance().getHostUtils(null).getHostSyncModel(plain),
                new ArrayList<TagDBModel>());
        HostIntentParser.parseHostFromIntent(link("ssh://dave@plain.org", null));
        assertEquals(6, hosts().size());
        // Groups are reused by title: Work, Home, ConnectBot.
        assertEquals(3, AppCacheStore.getInstance().getGroupDBAdapter().getAllItems().size());

        // A percent-encoded space in the user name makes parsing return null, and no row is added.
        assertNull(HostIntentParser.parseHostFromIntent(link("ssh://us%20er@example.com", "Work")));
        assertEquals(6, hosts().size());
    }
}
