/*
 * A synced known-host entry that pairs a hostname with its public key text, read from and written
 * to the hostname and public_key columns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Objects;

/**
 * Known hosts are equal when hostname and public key are.
 */
public class KnownHostsDBModel extends SyncableModel {

    private final String hostname;
    private final String publicKey;

    public KnownHostsDBModel(String hostname, String publicKey) {
        this.hostname = hostname;
        this.publicKey = publicKey;
    }

    public KnownHostsDBModel(Cursor cursor) {
        super(cursor);
        hostname = getString(cursor, "hostname");
        publicKey = getString(cursor, "public_key");
    }

    public String getHostname() {
        return hostname;
    }

    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KnownHostsDBModel)) {
            return false;
        }
        KnownHostsDBModel other = (KnownHostsDBModel) o;
        // Only the hostname and the key count, not the local id or the sync status, so two rows
        // stored for the same host and key are equal. Objects.equals lets either field be null.
        return Objects.equals(hostname, other.hostname) && Objects.equals(publicKey, other.publicKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields, so equal entries land in the same hash bucket.
        return Objects.hash(hostname, publicKey);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("hostname", hostname);
        values.put("public_key", publicKey);
        return values;
    }
}
