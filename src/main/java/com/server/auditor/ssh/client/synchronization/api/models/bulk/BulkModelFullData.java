package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The server's answer to a bulk upload or download: every object changed after the given sync
 * time by set name (objects of this upload also carry their "local_id"), the ids deleted since
 * then, and the server time to send as the next sync time.
 */
public class BulkModelFullData {

    @SerializedName("now")
    private String now;
    @SerializedName("sets")
    private Map<String, List<JsonObject>> sets;
    @SerializedName("delete_sets")
    private Map<String, List<Long>> deleteSets;

    public String getNow() {
        return now;
    }

    public Map<String, List<JsonObject>> getSets() {
        return sets;
    }

    public Map<String, List<Long>> getDeleteSets() {
        return deleteSets;
    }
}
