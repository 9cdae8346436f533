/*
 * Stores a known-hosts record unless an equal one is already in the database.
 */
package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KnownHostsHelper {

    private static final byte[] spaceBytes = " ".getBytes();
    private static byte[] newlineBytes;

    static {
        try {
            // The newline is encoded as UTF-8, with an empty array as the fallback; spaceBytes
            // above uses the platform default charset instead.
            newlineBytes = "\n".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            newlineBytes = new byte[0];
        }
    }

    public static void addKnownHostIfAbsent(KnownHostsDBModel knownHostsDBModel) {
        KnownHostsDBAdapter adapter = AppCacheStore.getInstance().getKnownHostsDBAdapter();
        List<KnownHostsDBModel> knownHosts = adapter.getAllItems();

        // Presence is checked with KnownHostsDBModel.equals against every stored record loaded
        // just above.
        if (!knownHosts.contains(knownHostsDBModel)) {
            adapter.add(knownHostsDBModel);
        }
    }
}
