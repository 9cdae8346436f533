/*
 * SQLiteOpenHelper that creates the whole local schema when the database file is first opened.
 * onCreate walks TABLES and gives each table the shared sync columns followed by its own columns.
 * It then adds shortcuts_train, which has no sync columns. AppCacheStore builds this helper and
 * closes and replaces it when the application changes.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local schema. Every synced table has the local id, the server id and the sync
 * status.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String NAME = "ssh_client.db";
    private static final int VERSION = 1;

    /**
     * Placed first in every synced table; a new row gets status 0, and DbAdapterAbstract treats
     * status 2 as deleted.
     */
    private static final String SYNCED = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_on_server INTEGER, status INTEGER NOT NULL DEFAULT 0";

    /**
     * Each entry pairs a table name with its extra columns; null means the table has only the sync
     * columns.
     */
    private static final String[][] TABLES = {
            {"hosts", "title TEXT, address TEXT, group_id INTEGER, ssh_config_id INTEGER, telnet_config_id INTEGER"},
            {"host_groups", "title TEXT, parent_group_id INTEGER, ssh_config_id INTEGER"},
            {"ssh_configs", "port INTEGER, mosh_command TEXT, use_mosh INTEGER, proxy_id INTEGER, "
                    + "ssh_key_id INTEGER, identity_id INTEGER, charset TEXT"},
            {"telnet_configs", null},
            {"identities", "title TEXT, username TEXT, password TEXT, ssh_key_id INTEGER, "
                    + "is_visible INTEGER NOT NULL DEFAULT 0, local_config_id INTEGER"},
            {"ssh_keys", "label TEXT"},
            {"tags", "title TEXT"},
            {"tag_hosts", "tag_id INTEGER, host_id INTEGER"},
            {"snippets", "title TEXT"},
            {"snippet_hosts", "snippet_id INTEGER, host_id INTEGER"},
            {"pf_rules", "host TEXT, local_port INTEGER, remote_port INTEGER"},
            {"known_hosts", "hostname TEXT, public_key TEXT"},
            {"proxies", "host TEXT, port INTEGER"},
            {"chain_hosts", "chaining_hosts TEXT"},
            {"port_knocking", "title TEXT"},
            {"last_connections", "device_id INTEGER, command TEXT, host TEXT, username TEXT, port INTEGER, "
                    + "created_at TEXT"},
    };

    public DbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // Example: {"tags", "title TEXT"} gives CREATE TABLE tags (_id INTEGER PRIMARY KEY
            // AUTOINCREMENT, id_on_server INTEGER, status INTEGER NOT NULL DEFAULT 0, title TEXT);
            // telnet_configs gets no trailing comma.
            db.execSQL("CREATE TABLE " + table[0] + " (" + SYNCED
                    + (table[1] == null ? "" : ", " + table[1]) + ")");
        }
        db.execSQL("CREATE TABLE shortcuts_train (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "shortcut_1 TEXT, shortcut_2 TEXT, shortcut_3 TEXT, shortcut_4 TEXT, shortcut_order REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
