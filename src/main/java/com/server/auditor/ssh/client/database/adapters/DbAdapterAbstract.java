package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.storage.DatabaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of one local table as models.
 */
public abstract class DbAdapterAbstract<T extends DatabaseModel> {

    /** Status of a row deleted here and not yet deleted on the server. */
    private static final int STATUS_DELETED = 2;

    private final SQLiteDatabase database;
    private final String table;

    protected DbAdapterAbstract(SQLiteDatabase database, String table) {
        this.database = database;
        this.table = table;
    }

    protected abstract T createItem(Cursor cursor);

    private List<T> query(String where, String[] args) {
        List<T> items = new ArrayList<>();
        try (Cursor cursor = database.query(table, null, where, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                items.add(createItem(cursor));
            }
        }
        return items;
    }

    private T first(String where, long id) {
        List<T> items = query(where, new String[]{String.valueOf(id)});
        return items.isEmpty() ? null : items.get(0);
    }

    /** Null where gives every row. */
    public List<T> getItemList(String where) {
        return query(where, null);
    }

    public List<T> getAllItems() {
        return query(null, null);
    }

    public List<T> getItemListWhichNotDeleted() {
        return query("status != ?", new String[]{String.valueOf(STATUS_DELETED)});
    }

    public T getItemByLocalId(long id) {
        return first("_id = ?", id);
    }

    public T getItemByRemoteId(long id) {
        return first("id_on_server = ?", id);
    }

    /** Returns the local id of the new row, or -1 on failure. */
    public long add(T item) {
        return database.insert(table, null, item.toContentValues());
    }

    /** Null where removes every row. */
    public int remove(String where) {
        return database.delete(table, where, null);
    }

    public int removeItemByLocalId(long id) {
        return database.delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    public int removeItemByRemoteId(long id) {
        return database.delete(table, "id_on_server = ?", new String[]{String.valueOf(id)});
    }
}
