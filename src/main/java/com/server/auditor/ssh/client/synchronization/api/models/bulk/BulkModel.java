package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One bulk upload: the changed objects by set name ("host_set", "group_set", ...) and the server
 * ids deleted locally. Each object carries its "local_id" and, once synced, its server "id". A
 * field that points at an object of the same upload that has no server id yet holds
 * "set_name/local_id" (e.g. "group_set/3"); the server puts the new id in its place.
 */
public class BulkModel {

    @SerializedName("last_synced")
    private String lastSynced;
    @SerializedName("sets")
    private Map<String, List<JsonObject>> sets = new LinkedHashMap<>();
    @SerializedName("delete_sets")
    private Map<String, List<Long>> deleteSets = new LinkedHashMap<>();

    public BulkModel(String lastSynced) {
        this.lastSynced = lastSynced;
    }

    public void addItem(String setName, JsonObject item) {
        if (!sets.containsKey(setName)) {
            sets.put(setName, new ArrayList<JsonObject>());
        }
        sets.get(setName).add(item);
    }

    public void addDeleted(String setName, long remoteId) {
        if (!deleteSets.containsKey(setName)) {
            deleteSets.put(setName, new ArrayList<Long>());
        }
        deleteSets.get(setName).add(remoteId);
    }
}
