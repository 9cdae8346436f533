/*
 * Process-wide singleton that ties the shared local objects to the running TermiusApplication.
 * Every database access goes through database(), which first calls bindToApplication(). When
 * TermiusApplication.getInstance() returns a different object than last time, that step closes the
 * old DbHelper and builds a new DbHelper and SyncServiceHelper. Each get...DBAdapter call wraps a
 * fresh adapter around the shared writable connection. LocalCache objects name the tables that a
 * remove() clears, and preferences are looked up from the current application context on every
 * call.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.billing.SubscriptionUpdater;
import com.server.auditor.ssh.client.database.DbHelper;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDbAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.UnsyncedDataCounter;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

/**
 * Hands out the objects the app shares: preferences, local data adapters and helpers.
 */
public final class AppCacheStore {

    /**
     * Created eagerly, so getInstance never returns null; the helpers it holds are only built on
     * the first database or sync helper access.
     */
    private static final AppCacheStore instance = new AppCacheStore();

    public static AppCacheStore getInstance() {
        return instance;
    }

    // The application the objects below belong to; a new one (a restart, a new test) gets new ones.
    private TermiusApplication application;
    /**
     * Both stay null until the first bindToApplication call and are replaced together; read them
     * only after that call, as database() and getSyncServiceHelper() do.
     */
    private DbHelper dbHelper;
    private SyncServiceHelper syncServiceHelper;
    /**
     * Built once with the store and kept across application changes, unlike the two helpers above.
     */
    private final HostUtils hostUtils = new HostUtils();
    private final SubscriptionUpdater subscriptionUpdater = new SubscriptionUpdater();

    /**
     * Synchronized so that two threads seeing a new application build one helper pair, not two.
     * The check compares object identity, so the same application keeps its open helper. The old
     * helper is closed before the field is overwritten, because nothing else refers to it
     * afterwards.
     */
    private synchronized void bindToApplication() {
        TermiusApplication current = TermiusApplication.getInstance();
        if (application != current) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            application = current;
            dbHelper = new DbHelper(current);
            syncServiceHelper = new SyncServiceHelper(current);
        }
    }

    /**
     * Opens the connection on first use and again after clearAll() has closed it, since
     * getWritableDatabase on a closed SQLiteOpenHelper opens a new connection.
     */
    private SQLiteDatabase database() {
        bindToApplication();
        return dbHelper.getWritableDatabase();
    }

    public SyncServiceHelper getSyncServiceHelper() {
        bindToApplication();
        return syncServiceHelper;
    }

    public SubscriptionUpdater getSubscriptionUpdater() {
        return subscriptionUpdater;
    }

    public HostUtils getHostUtils(SyncServiceHelper syncServiceHelper) {
        return hostUtils;
    }

    /**
     * Each adapter getter below returns a new adapter over the same connection; an adapter holds
     * only that connection and its table name.
     */
    public HostsDBAdapter getHostDBAdapter() {
        return new HostsDBAdapter(database());
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return new GroupDBAdapter(database());
    }

    public SshConfigDBAdapter getSshConfigDBAdapter() {
        return new SshConfigDBAdapter(database());
    }

    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        return new TelnetConfigDBAdapter(database());
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return new IdentityDBAdapter(database());
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return new SshKeyDBAdapter(database());
    }

    public TagDBAdapter getTagDBAdapter() {
        return new TagDBAdapter(database());
    }

    public TagHostDBAdapter getTagHostDBAdapter() {
        return new TagHostDBAdapter(database());
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        return new SnippetDBAdapter(database());
    }

    public SnippetHostDBAdapter getSnippetHostDBAdapter() {
        return new SnippetHostDBAdapter(database());
    }

    public PFRulesDBAdapter getPFRulesDBAdapter() {
        return new PFRulesDBAdapter(database());
    }

    public KnownHostsDBAdapter getKnownHostsDBAdapter() {
        return new KnownHostsDBAdapter(database());
    }

    public ProxyDBAdapter getProxyDBAdapter() {
        return new ProxyDBAdapter(database());
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return new ChainHostsDBAdapter(database());
    }

    public PortKnockingDBAdapter getPortKnockingDBAdapter() {
        return new PortKnockingDBAdapter(database());
    }

    public LastConnectionDbAdapter getLastConnectionDbAdapter() {
        return new LastConnectionDbAdapter(database());
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainDBAdapter() {
        return new ShortcutsTrainDBAdapter(database());
    }

    /** The local tables, for the bulk sync that reads and writes all of them. */
    public SQLiteDatabase getDatabase() {
        return database();
    }

    public UnsyncedDataCounter getUnsyncedDataCounter() {
        return new UnsyncedDataCounter(database());
    }

    /**
     * Drops the open database connection of the local tables; the next access opens it again.
     */
    public static void clearAll() {
        // Locks the instance, the same monitor bindToApplication uses, so a close cannot
        // interleave with a helper swap. The helper is kept rather than set to null, so the next
        // database() call reopens it through getWritableDatabase.
        synchronized (instance) {
            if (instance.dbHelper != null) {
                instance.dbHelper.close();
            }
        }
    }

    // The caches cleared at logout: the local tables that hold their kind of data. Teams, team
    // users, accounts, certificates and sync state have no local table.
    public LocalCache getConnectionsCache() {
        return new LocalCache("last_connections");
    }

    /**
     * getFoldersCache names the same host_groups table, so clearing both runs the same delete
     * twice with no further effect.
     */
    public LocalCache getGroupsCache() {
        return new LocalCache("host_groups");
    }

    /**
     * A cache with no tables: remove() loops over an empty array and changes no row.
     */
    public LocalCache getTeamsCache() {
        return new LocalCache();
    }

    public LocalCache getTeamUsersCache() {
        return new LocalCache();
    }

    public LocalCache getSnippetsCache() {
        return new LocalCache("snippets", "snippet_hosts");
    }

    public LocalCache getHostsCache() {
        return new LocalCache("hosts", "chain_hosts");
    }

    public LocalCache getSessionsCache() {
        return new LocalCache("ssh_configs", "telnet_configs", "proxies");
    }

    public LocalCache getIdentitiesCache() {
        return new LocalCache("identities");
    }

    public LocalCache getPortForwardsCache() {
        return new LocalCache("pf_rules");
    }

    public LocalCache getFoldersCache() {
        return new LocalCache("host_groups");
    }

    public LocalCache getTagsCache() {
        return new LocalCache("tags");
    }

    public LocalCache getKeysCache() {
        return new LocalCache("known_hosts");
    }

    public LocalCache getSyncCache() {
        return new LocalCache();
    }

    public LocalCache getAccountsCache() {
        return new LocalCache();
    }

    public LocalCache getRulesCache() {
        return new LocalCache("port_knocking");
    }

    public LocalCache getCertificatesCache() {
        return new LocalCache();
    }

    public LocalCache getLabelsCache() {
        return new LocalCache("tag_hosts");
    }

    public LocalCache getSshKeysCache() {
        return new LocalCache("ssh_keys");
    }

    /**
     * Inner, not static, so remove() calls the outer store's database(), which rebinds to the
     * current application before every delete.
     */
    public final class LocalCache {
        private final String[] tables;

        /**
         * With no arguments the varargs array is empty, never null.
         */
        LocalCache(String... tables) {
            this.tables = tables;
        }

        /** Null where removes every row. */
        public void remove(String where) {
            // The same where clause is applied to every listed table, so it may only use columns
            // they all share, such as status or id_on_server. The deletes run one by one with no
            // transaction, so a failure partway leaves the earlier tables already cleared.
            for (String table : tables) {
                database().delete(table, where, null);
            }
        }
    }

    /**
     * Needs TermiusApplication.onCreate to have run, because the context comes from its static
     * instance.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getTermiusAppContext());
    }
}
