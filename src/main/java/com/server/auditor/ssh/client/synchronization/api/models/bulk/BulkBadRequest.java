/*
 * Holds the body of a 400 answer to a bulk upload, parcelled as JSON so it can travel in a Bundle.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.GsonParcelable;

/**
 * The object a bulk upload was rejected for (the body of its 400 answer).
 */
public class BulkBadRequest extends GsonParcelable {

    public static final Creator<BulkBadRequest> CREATOR = creator(BulkBadRequest.class);

    @SerializedName("object_type")
    private String objectType;
    /**
     * The ids are boxed Longs so that a field missing from the answer stays null instead of
     * becoming 0.
     */
    @SerializedName("local_id")
    private Long localId;
    @SerializedName("remote_id")
    private Long remoteId;
    @SerializedName("error_message")
    private String errorMessage;

    public String getObjectType() {
        return objectType;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
