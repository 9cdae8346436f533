/*
 * Adds up, over every table in BulkModelCreator.SETS, the rows whose status is not synced. Rows
 * deleted before they were ever synced are counted too, until an upload is built and removes them;
 * history rows are not counted.
 */
package com.server.auditor.ssh.client.synchronization;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Counts the local changes the next bulk upload would send.
 */
public class UnsyncedDataCounter {

    private final SQLiteDatabase database;

    public UnsyncedDataCounter(SQLiteDatabase database) {
        this.database = database;
    }

    public int calcUnsyncedDataCount() {
        long count = 0;
        for (String[] set : BulkModelCreator.SETS) {
            count += DatabaseUtils.queryNumEntries(database, set[1], "status != ?",
                    new String[]{String.valueOf(BulkModelCreator.STATUS_SYNCED)});
        }
        // The long total is narrowed to int.
        return (int) count;
    }
}
