/*
 * Robolectric tests of host helpers: HostIdListUtils' space-separated id lists and loading hosts
 * back with their group's SSH settings filled in, KnownHostsHelper's duplicate check, and
 * HostComparator's tie-breaking. They go through the app's database via AppCacheStore, so their
 * counts and get(0) assume each test starts with empty tables.
 */
package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.DbHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.hosts.SyncHostsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostUtilsTest {

    /**
     * Saves a host with the given address, port and group, the username "u" and no tags, and
     * returns the id that SyncHostsHelper.addHosts gives back.
     */
    private static long store(String address, Integer port, GroupDBModel group) {
        SshProperties ssh = new SshProperties(port, null, null, null, new Identity("u", null, null, false), null, null);
        Host host = new Host(null, address, ssh, null, null, group, null);
        return SyncHostsHelper.addHosts(AppCacheStore.getInstance().getHostUtils(null).getHostSyncModel(host),
                new ArrayList<TagDBModel>());
    }

    @Test
    public void hostIdListsJoinSplitAndLoad() {
        // Each id is followed by a space, so three ids join to "3 7 11 ", and that string splits
        // back to the same list. Null joins to "" and "" splits to no ids, while loading from ""
        // gives null rather than an empty list.
        assertEquals("3 7 11 ", HostIdListUtils.joinIds(new ArrayList<>(Arrays.asList(3L, 7L, 11L))));
        assertEquals(Arrays.asList(3L, 7L, 11L), HostIdListUtils.splitIds("3 7 11 "));
        assertEquals("", HostIdListUtils.joinIds(null));
        assertEquals(0, HostIdListUtils.splitIds("").size());
        assertNull(HostIdListUtils.loadHosts(""));

        // A group whose SSH config sets port 2200.
        long configId = AppCacheStore.getInstance().getSshConfigDBAdapter()
                .add(new SshConfigDBModel(new SshProperties(2200, null, null, null, null, null, null)));
        // The group row is written with raw SQL, naming only title and ssh_config_id, and read
        // back through the group adapter; get(0) relies on it being the only group.
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues group = new ContentValues();
        group.put("title", "Lab");
        group.put("ssh_config_id", configId);
        db.insert("host_groups", null, group);
        db.close();
        GroupDBModel lab = AppCacheStore.getInstance().getGroupDBAdapter().getAllItems().get(0);

        // Port 0 is expected to load as the default 22, and the null port of a host in Lab to load
        // as the config's 2200.
        long zero = store("zero.org", 0, null);
        long merged = store("merged.org", null, lab);
        // Id 999 matches no stored host. The expected size of 2 and the result order show that
        // unknown ids are dropped and the rest keep their order, which joinHostIds writes back
        // without 999.
        ArrayList<Host> hosts = HostIdListUtils.loadHosts(zero + " 999 " + merged + " ");
        assertEquals(2, hosts.size());
        assertEquals(Integer.valueOf(22), hosts.get(0).getSshProperties().getPort());
        assertEquals(Integer.valueOf(2200), hosts.get(1).getSshProperties().getPort());
        assertEquals(zero + " " + merged + " ", HostIdListUtils.joinHostIds(hosts));
    }

    @Test
    public void knownHostAddedOnce() {
        // The second call repeats both address and key and should add nothing. A new key for the
        // same address and the same key for another address each add a row, giving 3.
        KnownHostsHelper.addKnownHostIfAbsent(new KnownHostsDBModel("example.com", "ssh-ed25519 AAAA"));
        KnownHostsHelper.addKnownHostIfAbsent(new KnownHostsDBModel("example.com", "ssh-ed25519 AAAA"));
        KnownHostsHelper.addKnownHostIfAbsent(new KnownHostsDBModel("example.com", "ssh-rsa BBBB"));
        KnownHostsHelper.addKnownHostIfAbsent(new KnownHostsDBModel("other.com", "ssh-ed25519 AAAA"));
        assertEquals(3, AppCacheStore.getInstance().getKnownHostsDBAdapter().getAllItems().size());
    }

    @Test
    public void hostComparatorUsesSecondOnTies() {
        Comparator<Host> byTitle = (a, b) -> a.getTitle().compareTo(b.getTitle());
        Comparator<Host> byAddress = (a, b) -> a.getAddress().compareTo(b.getAddress());
        Host b1 = new Host("b", "1.example", null, null, null, null, null);
        Host a2 = new Host("a", "2.example", null, null, null, null, null);
        Host a1 = new Host("a", "1.example", null, null, null, null, null);
        List<Host> hosts = new ArrayList<>(Arrays.asList(b1, a2, a1));
        // Title decides first: a1 and a2 tie on "a" and address orders them, then b1. With address
        // first, a1 and b1 tie on 1.example and title puts a1 ahead, then a2.
        Collections.sort(hosts, new HostComparator(byTitle, byAddress));
        assertEquals(Arrays.asList(a1, a2, b1), hosts);
        Collections.sort(hosts, new HostComparator(byAddress, byTitle));
        assertEquals(Arrays.asList(a1, b1, a2), hosts);
    }
}
