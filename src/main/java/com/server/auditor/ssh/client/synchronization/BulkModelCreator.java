package com.server.auditor.ssh.client.synchronization;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.commands.DefaultCommandFactory;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;

/**
 * Builds a bulk upload from the local tables: every row not yet synced (status 0) as an object of
 * its set, every row deleted here (status 2) by its server id. A column is a field of the same
 * name; a column pointing at another table's row holds that row's server id, or
 * "set_name/local_id" while it has none.
 */
public class BulkModelCreator {

    static final int STATUS_CHANGED = 0;
    static final int STATUS_SYNCED = 1;
    static final int STATUS_DELETED = 2;

    static final String HISTORY_SET = "history_set";
    static final String HISTORY_TABLE = "last_connections";

    /**
     * Set name, table, then "column=set" for each column that points at a row of a set. Referenced
     * sets come first, so a download can find the rows it points at.
     */
    static final String[][] SETS = {
            {"sshkeycrypt_set", "ssh_keys"},
            {"identity_set", "identities", "ssh_key_id=sshkeycrypt_set"},
            {"proxycommand_set", "proxies"},
            {"sshconfig_set", "ssh_configs", "proxy_id=proxycommand_set", "ssh_key_id=sshkeycrypt_set",
                    "identity_id=identity_set"},
            {"telnetconfig_set", "telnet_configs"},
            {"group_set", "host_groups", "parent_group_id=group_set", "ssh_config_id=sshconfig_set"},
            {"host_set", "hosts", "group_id=group_set", "ssh_config_id=sshconfig_set",
                    "telnet_config_id=telnetconfig_set"},
            {"tag_set", "tags"},
            {"taghost_set", "tag_hosts", "tag_id=tag_set", "host_id=host_set"},
            {"snippet_set", "snippets"},
            {"hostsnippet_set", "snippet_hosts", "snippet_id=snippet_set", "host_id=host_set"},
            {"pfrule_set", "pf_rules"},
            {"knownhost_set", "known_hosts"},
            {"hostchain_set", "chain_hosts"},
            {"portknocking_set", "port_knocking"},
    };

    /** Columns that only mean something on this device. */
    static boolean isLocalColumn(String column) {
        return column.equals("_id") || column.equals("id_on_server") || column.equals("status")
                || column.equals("local_config_id");
    }

    static String tableOf(String setName) {
        for (String[] set : SETS) {
            if (set[0].equals(setName)) {
                return set[1];
            }
        }
        return null;
    }

    /** The set a column of a set points at, or null. */
    static String referencedSet(String[] set, String column) {
        for (int i = 2; i < set.length; i++) {
            if (set[i].startsWith(column + "=")) {
                return set[i].substring(column.length() + 1);
            }
        }
        return null;
    }

    /**
     * @param withHistory also upload the connection history not yet synced (set "history_set").
     */
    public BulkModel getBulkModel(boolean withHistory, AppCacheStore appCacheStore, String lastSynced) {
        SQLiteDatabase database = appCacheStore.getDatabase();
        BulkModel bulkModel = new BulkModel(lastSynced);
        for (String[] set : SETS) {
            // A row deleted before it was ever synced has nothing to tell the server.
            database.delete(set[1], "status = ? AND id_on_server IS NULL",
                    new String[]{String.valueOf(STATUS_DELETED)});
            try (Cursor cursor = database.query(set[1], null, "status != ?",
                    new String[]{String.valueOf(STATUS_SYNCED)}, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("status")) == STATUS_DELETED) {
                        bulkModel.addDeleted(set[0], cursor.getLong(cursor.getColumnIndexOrThrow("id_on_server")));
                    } else {
                        bulkModel.addItem(set[0], toJson(database, set, cursor));
                    }
                }
            }
        }
        if (withHistory) {
            addHistory(database, bulkModel);
        }
        return bulkModel;
    }

    private JsonObject toJson(SQLiteDatabase database, String[] set, Cursor cursor) {
        JsonObject item = new JsonObject();
        item.addProperty("local_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        int idColumn = cursor.getColumnIndexOrThrow("id_on_server");
        if (!cursor.isNull(idColumn)) {
            item.addProperty("id", cursor.getLong(idColumn));
        }
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (isLocalColumn(column)) {
                continue;
            }
            String target = referencedSet(set, column);
            if (cursor.isNull(i)) {
                item.add(column, JsonNull.INSTANCE);
            } else if (target != null) {
                addReference(database, item, column, target, cursor.getLong(i));
            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                item.addProperty(column, cursor.getLong(i));
            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                item.addProperty(column, cursor.getDouble(i));
            } else {
                item.addProperty(column, cursor.getString(i));
            }
        }
        return item;
    }

    private void addReference(SQLiteDatabase database, JsonObject item, String column, String targetSet, long localId) {
        try (Cursor target = database.query(tableOf(targetSet), new String[]{"id_on_server"}, "_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null)) {
            if (!target.moveToFirst()) {
                item.add(column, JsonNull.INSTANCE);
            } else if (target.isNull(0)) {
                item.addProperty(column, targetSet + "/" + localId);
            } else {
                item.addProperty(column, target.getLong(0));
            }
        }
    }

    /**
     * Each history row goes up as {local_id, command}: the connection as JSON of "version_code" 1,
     * encoded the way the app encodes commands.
     */
    private void addHistory(SQLiteDatabase database, BulkModel bulkModel) {
        DefaultCommandFactory encoder = new DefaultCommandFactory();
        try (Cursor cursor = database.query(HISTORY_TABLE, null, "status = ?",
                new String[]{String.valueOf(STATUS_CHANGED)}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                JsonObject connection = new JsonObject();
                connection.addProperty("version_code", 1);
                connection.addProperty("command", cursor.getString(cursor.getColumnIndexOrThrow("command")));
                connection.addProperty("host", cursor.getString(cursor.getColumnIndexOrThrow("host")));
                connection.addProperty("username", cursor.getString(cursor.getColumnIndexOrThrow("username")));
                connection.addProperty("port", cursor.getInt(cursor.getColumnIndexOrThrow("port")));
                connection.addProperty("created_at", cursor.getString(cursor.getColumnIndexOrThrow("created_at")));
                JsonObject item = new JsonObject();
                item.addProperty("local_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                item.addProperty("command", encoder.encode(connection.toString()));
                bulkModel.addItem(HISTORY_SET, item);
            }
        }
    }
}
