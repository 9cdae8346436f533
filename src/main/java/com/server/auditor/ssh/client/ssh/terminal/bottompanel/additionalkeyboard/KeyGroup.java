package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the additional keyboard: four shortcut slots, its sort order and its index among the
 * rows shown.
 */
public class KeyGroup {

    private final long id;
    private final String[] shortcuts;
    private final double order;
    private final long rowIndex;

    public KeyGroup(long id, String[] shortcuts, double order, long rowIndex) {
        this.id = id;
        this.shortcuts = shortcuts;
        this.order = order;
        this.rowIndex = rowIndex;
    }

    public long getId() {
        return id;
    }

    /**
     * The four slots as stored; an empty slot is null or "".
     */
    public String[] getShortcuts() {
        return shortcuts;
    }

    /**
     * The keys to show: the filled slots in order.
     */
    public String[] getKeys() {
        List<String> keys = new ArrayList<>();
        for (String shortcut : shortcuts) {
            if (!TextUtils.isEmpty(shortcut)) {
                keys.add(shortcut);
            }
        }
        return keys.toArray(new String[0]);
    }

    public double getOrder() {
        return order;
    }

    public long getRowIndex() {
        return rowIndex;
    }
}
