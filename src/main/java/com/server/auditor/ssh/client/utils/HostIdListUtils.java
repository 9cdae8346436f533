/*
 * Converts lists of host ids to and from one space-separated string, and loads host models from
 * such a string. Each join writes every id followed by a single space, so [3, 7] becomes "3 7 ",
 * and the split methods read that format back.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import com.crystalnix.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;

/**
 * util methods to work with identifiers of hosts serialized into string
 */
public class HostIdListUtils {
    public static String joinIds(ArrayList<Long> models) {
        String idsString = "";
        if (models == null || models.isEmpty()) {
            return idsString;
        }

        for (Long item : models) {
            idsString = idsString.concat(String.valueOf(item)).concat(" ");
        }
        return idsString;
    }

    public static ArrayList<Long> splitIds(String hostIds) {
        if (TextUtils.isEmpty(hostIds)) {
            return new ArrayList<>();

        }
        // String.split drops trailing empty strings, so "3 7 " yields "3" and "7". Two spaces in a
        // row would yield an empty token, and Long.valueOf would then throw NumberFormatException.
        String idStrings[] = hostIds.split(" ");
        ArrayList<Long> idList = new ArrayList<>();
        for (String idString : idStrings) {
            idList.add(Long.valueOf(idString));
        }
        return idList;
    }

    public static String joinHostIds(ArrayList<Host> models) {
        String idsString = "";
        if (models == null || models.isEmpty()) {
            return idsString;
        }

        for (Host item : models) {
            idsString = idsString.concat(String.valueOf(item.getId())).concat(" ");
        }
        return idsString;
    }

    public static ArrayList<Host> loadHosts(String hostIds) {
        if (TextUtils.isEmpty(hostIds)) {
            // Unlike splitIds, a null or empty string gives null here rather than an empty list.
            return null;
        }
        HostsDBAdapter hostsDBAdapter = AppCacheStore.getInstance().getHostDBAdapter();
        String[] idStrings = hostIds.split(" ");
        ArrayList<Host> hostsList = new ArrayList<>();
        for (String idString : idStrings) {
            // Ids with no stored host are skipped, so the result can be shorter than the id
            // string.
            Host host = hostsDBAdapter.getApplicationModel(Long.parseLong(idString));
            if (host != null) {
                // Group settings are merged into the host before the port check, so the check sees
                // the merged port. A missing or zero port then becomes 22, the standard SSH port.
                TerminalConnectionManager.mergeGroupConfig(host);
                if (host.getSshProperties() != null) {
                    if (host.getSshProperties().getPort() == null ||
                            host.getSshProperties().getPort() == 0) {
                        host.getSshProperties().setPort(22);
                    }
                }
                hostsList.add(host);
            }
        }
        return hostsList;
    }
}
