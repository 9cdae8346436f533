package com.server.auditor.ssh.client.storage;

import android.content.ContentValues;

/**
 * A row of a local table: the values written when it is stored.
 */
public interface DatabaseModel {
    ContentValues toContentValues();
}
