package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public final class HostComparators {

    private HostComparators() {
    }

    /**
     * Orders by the first comparator; hosts it finds equal are ordered by the second.
     */
    @SuppressWarnings("unchecked")
    public static int compareHosts(Comparator first, Comparator second, Host lhs, Host rhs) {
        int result = first.compare(lhs, rhs);
        return result != 0 ? result : second.compare(lhs, rhs);
    }
}
