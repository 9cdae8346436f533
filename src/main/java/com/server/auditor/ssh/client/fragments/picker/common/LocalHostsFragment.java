/*
 * Lists the stored hosts from the host table adapter, each wrapped in a ConnectionChoice and
 * labelled by its display name. closesOnChoice returns true, so PickerFragment pops the picker
 * right after handing the chosen host to the listener.
 */
package com.server.auditor.ssh.client.fragments.picker.common;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.fragments.hosts.local.items.ConnectionChoice;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored hosts; the chosen one is handed back and the picker closes.
 */
public class LocalHostsFragment extends PickerFragment<ConnectionChoice> {

    @Override
    protected List<ConnectionChoice> loadItems() {
        List<ConnectionChoice> choices = new ArrayList<>();
        for (Host host : AppCacheStore.getInstance().getHostDBAdapter().getItemsForBaseAdapter()) {
            choices.add(new ConnectionChoice(host));
        }
        return choices;
    }

    @Override
    protected CharSequence getLabel(ConnectionChoice item) {
        return item.toString();
    }

    @Override
    protected boolean closesOnChoice() {
        return true;
    }
}
