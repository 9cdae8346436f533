/*
 * Orders Host objects by passing both configured comparators to HostComparators.compareHosts,
 * which decides how the two are combined.
 */
package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public final class HostComparator implements Comparator {

    private final Comparator first;
    private final Comparator second;

    public HostComparator(Comparator first, Comparator second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final int compare(Object lhsObject, Object rhsObject) {
        // Both arguments must be Host instances; anything else fails here with ClassCastException.
        Host lhs = (Host) lhsObject;
        Host rhs = (Host) rhsObject;

        return HostComparators.compareHosts(first, second, lhs, rhs);
    }
}
