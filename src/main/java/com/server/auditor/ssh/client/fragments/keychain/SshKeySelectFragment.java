/*
 * Lists stored SSH keys for picking: each non-deleted key row becomes a KeyManagerItem with its
 * local id and label, and the list shows that label. No row is marked current, and the picker
 * stays open after a tap unless the listener closes it.
 */
package com.server.auditor.ssh.client.fragments.keychain;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.picker.common.PickerFragment;
import com.server.auditor.ssh.client.keymanager.KeyManagerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored SSH keys.
 */
public class SshKeySelectFragment extends PickerFragment<KeyManagerItem> {

    @Override
    protected List<KeyManagerItem> loadItems() {
        List<KeyManagerItem> items = new ArrayList<>();
        for (SshKeyDBModel key : AppCacheStore.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted()) {
            items.add(new KeyManagerItem(key.getIdInDatabase(), key.getLabel()));
        }
        return items;
    }

    @Override
    protected CharSequence getLabel(KeyManagerItem item) {
        return item.getTitle();
    }
}
