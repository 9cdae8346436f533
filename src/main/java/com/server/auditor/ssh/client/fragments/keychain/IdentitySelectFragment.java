/*
 * Lists saved identities for picking. loadItems reads every non-deleted identity row, drops the
 * invisible ones, and rebuilds each remaining row as a visible Identity with its title, username,
 * password and local id, but no SSH key.
 */
package com.server.auditor.ssh.client.fragments.keychain;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.picker.common.PickerFragment;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved (visible) identities; the ones typed for a single host are not offered.
 */
public class IdentitySelectFragment extends PickerFragment<Identity> {

    @Override
    protected List<Identity> loadItems() {
        List<Identity> items = new ArrayList<>();
        for (IdentityDBModel row : AppCacheStore.getInstance().getIdentityDBAdapter().getItemListWhichNotDeleted()) {
            if (row.isVisible()) {
                items.add(new Identity(row.getTitle(), row.getUsername(), row.getPassword(), null,
                        row.getIdInDatabase(), true));
            }
        }
        return items;
    }

    @Override
    protected CharSequence getLabel(Identity item) {
        // An untitled identity is listed by its username; TextUtils.isEmpty treats a null title
        // and an empty one alike.
        return TextUtils.isEmpty(item.getTitle()) ? item.getUsername() : item.getTitle();
    }
}
