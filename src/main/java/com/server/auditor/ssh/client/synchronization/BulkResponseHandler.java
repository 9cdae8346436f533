/*
 * Applies the server's answer to a bulk request to the local database. A successful body is
 * written into the local tables inside one transaction, and only then is its server time stored. A
 * 400 answer puts the rejected object into the bundle, and a 401 answer sets a preference flag.
 * write walks the downloaded sets in the order of BulkModelCreator.SETS, so a row is stored before
 * any row that points at it, and store turns those pointers into local ids through localId.
 * Deletions are applied after all sets have been stored.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Applies the server's answer to a bulk upload or download to the local tables.
 */
public class BulkResponseHandler {

    /** The rejected object of a refused upload, as a BulkBadRequest in the reply bundle. */
    public static final String BUNDLE_BULK_BAD_REQUEST = "bundle_bulk_bad_request";

    /**
     * Receives both the bulk sync time and the "unauthorized_request" flag.
     */
    private final SharedPreferences preferences;

    public BulkResponseHandler(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * On success writes the objects and deletions into the local tables and stores the server's
     * time as "Last Synced Time for bulk"; a 400 puts the rejected object into the bundle, a 401
     * holds back further requests until a relogin. Returns the HTTP code.
     */
    public int handleBulkResponse(String action, Response<BulkModelFullData> response, Bundle bundle) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            BulkModelFullData data = response.body();
            SQLiteDatabase database = AppCacheStore.getInstance().getDatabase();
            // One transaction covers the whole write. If any store throws, endTransaction runs
            // without setTransactionSuccessful, so every change is rolled back, and the exception
            // also skips the time stamp below.
            database.beginTransaction();
            try {
                write(database, data);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Written only after the commit, so a failed write keeps the previous sync time.
            preferences.edit().putString("Last Synced Time for bulk", data.getNow()).apply();
        } else if (response.code() == 400) {
            ResponseBody errorBody = response.errorBody();
            // When there is no error body, or it parses to null, nothing is put into the bundle.
            BulkBadRequest badRequest = errorBody == null ? null
                    : new Gson().fromJson(errorBody.charStream(), BulkBadRequest.class);
            if (badRequest != null) {
                bundle.putParcelable(BUNDLE_BULK_BAD_REQUEST, badRequest);
            }
        } else if (response.code() == 401) {
            preferences.edit().putBoolean("unauthorized_request", true).apply();
        }
        Timber.d("bulk %s answered %d", action, response.code());
        return response.code();
    }

    private void write(SQLiteDatabase database, BulkModelFullData data) {
        Map<String, List<JsonObject>> sets = data.getSets();
        if (sets != null) {
            // Iterating SETS rather than the reply's map fixes the order: a group is stored before
            // a host that points at it, so localId can find the group. Reply sets that SETS does
            // not name are not stored here.
            for (String[] set : BulkModelCreator.SETS) {
                if (sets.containsKey(set[0])) {
                    for (JsonObject item : sets.get(set[0])) {
                        store(database, set, item);
                    }
                }
            }
            // History is downloaded page by page; here only the rows just uploaded are marked.
            if (sets.containsKey(BulkModelCreator.HISTORY_SET)) {
                for (JsonObject item : sets.get(BulkModelCreator.HISTORY_SET)) {
                    // For example, {"local_id":5,"id":120} gives history row 5 the server id 120
                    // and status 1. Objects without local_id are left alone.
                    if (item.has("local_id")) {
                        ContentValues values = new ContentValues();
                        values.put("id_on_server", item.get("id").getAsLong());
                        values.put("status", BulkModelCreator.STATUS_SYNCED);
                        database.update(BulkModelCreator.HISTORY_TABLE, values, "_id = ?",
                                new String[]{item.get("local_id").getAsString()});
                    }
                }
            }
        }
        Map<String, List<Long>> deleteSets = data.getDeleteSets();
        if (deleteSets != null) {
            for (Map.Entry<String, List<Long>> set : deleteSets.entrySet()) {
                String table = BulkModelCreator.tableOf(set.getKey());
                for (Long id : set.getValue()) {
                    // A set name unknown to SETS gives a null table, and its ids are skipped.
                    if (table != null) {
                        // Removes every local row that carries this server id.
                        database.delete(table, "id_on_server = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * An object of this upload updates its row (by "local_id"); any other object updates the row
     * with its server id, or becomes a new row.
     */
    private void store(SQLiteDatabase database, String[] set, JsonObject item) {
        ContentValues values = new ContentValues();
        // Each object is expected to carry its server "id". The row takes that id and is marked
        // synced.
        values.put("id_on_server", item.get("id").getAsLong());
        values.put("status", BulkModelCreator.STATUS_SYNCED);
        // Selection "0" matches no row, so this query yields only the table's column names. Object
        // fields with no matching column are ignored.
        try (Cursor columns = database.query(set[1], null, "0", null, null, null, null)) {
            for (String column : columns.getColumnNames()) {
                JsonElement value = item.get(column);
                // Local columns are never taken from the server. A field absent from the object
                // leaves that column unchanged on update.
                if (BulkModelCreator.isLocalColumn(column) || value == null) {
                    continue;
                }
                String target = BulkModelCreator.referencedSet(set, column);
                if (value.isJsonNull()) {
                    values.putNull(column);
                } else if (target != null) {
                    // The referenced object's server id becomes that row's local _id. The value is
                    // null when no local row has that server id yet.
                    values.put(column, localId(database, BulkModelCreator.tableOf(target), value.getAsLong()));
                } else {
                    JsonPrimitive primitive = value.getAsJsonPrimitive();
                    if (primitive.isBoolean()) {
                        values.put(column, primitive.getAsBoolean());
                    } else if (primitive.isNumber()) {
                        // Numbers are stored as their text, e.g. 22 as "22".
                        values.put(column, primitive.getAsNumber().toString());
                    } else {
                        values.put(column, primitive.getAsString());
                    }
                }
            }
        }
        // Objects sent in this upload come back with local_id and update that row; all others
        // match by server id. If no row matched, the values are inserted as a new row with a fresh
        // _id.
        String where = item.has("local_id") ? "_id = ?" : "id_on_server = ?";
        String id = item.has("local_id") ? item.get("local_id").getAsString() : item.get("id").getAsString();
        if (database.update(set[1], values, where, new String[]{id}) == 0) {
            database.insert(set[1], null, values);
        }
    }

    private static Long localId(SQLiteDatabase database, String table, long remoteId) {
        try (Cursor cursor = database.query(table, new String[]{"_id"}, "id_on_server = ?",
                new String[]{String.valueOf(remoteId)}, null, null, null)) {
            // Takes the first row with that server id, or null if there is none.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }
}
