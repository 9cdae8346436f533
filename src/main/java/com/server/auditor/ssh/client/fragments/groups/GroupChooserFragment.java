/*
 * Feeds a picker with group rows. loadItems filters the stored groups, getLabel shows each title,
 * and isCurrent marks the anchor. Both ids are set only in newInstance.
 */
package com.server.auditor.ssh.client.fragments.groups;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.picker.common.PickerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored groups to choose a parent from, the anchor group marked. When a group is being
 * edited, it and the groups inside it are left out.
 */
public class GroupChooserFragment extends PickerFragment<GroupDBModel> {

    private Long currentGroupId;
    private Long anchorGroupId;

    public static GroupChooserFragment newInstance(Long anchorGroupId) {
        return newInstance(null, anchorGroupId);
    }

    public static GroupChooserFragment newInstance(Long currentGroupId, Long anchorGroupId) {
        GroupChooserFragment fragment = new GroupChooserFragment();
        fragment.currentGroupId = currentGroupId;
        fragment.anchorGroupId = anchorGroupId;
        return fragment;
    }

    public void setOnGroupChosenListener(ChoiceListener<GroupDBModel> listener) {
        setChoiceListener(listener);
    }

    @Override
    protected List<GroupDBModel> loadItems() {
        List<GroupDBModel> groups = AppCacheStore.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        // Holds the parent ids of groups that are not deleted. A parent missing from this map ends
        // the walk as if the group were at the top.
        Map<Long, Long> parents = new HashMap<>();
        for (GroupDBModel group : groups) {
            parents.put(group.getIdInDatabase(), group.getParentGroupId());
        }
        List<GroupDBModel> items = new ArrayList<>();
        for (GroupDBModel group : groups) {
            Long id = group.getIdInDatabase();
            // Walks up the parent chain until it runs out or reaches the edited group. Take groups
            // 1 (no parent), 2 (parent 1), 3 (parent 2) and 4 (no parent), with group 2 being
            // edited. Group 3 goes from 3 to 2 and is dropped, and group 2 is dropped at once,
            // while 1 and 4 reach null and stay. With no edited group, every walk ends at null and
            // all groups stay.
            while (id != null && !id.equals(currentGroupId)) {
                id = parents.get(id);
            }
            if (id == null) {
                items.add(group);
            }
        }
        return items;
    }

    @Override
    protected CharSequence getLabel(GroupDBModel item) {
        return item.getTitle();
    }

    @Override
    protected boolean isCurrent(GroupDBModel item) {
        // anchorGroupId is unboxed after the null check, so the ids are compared by value.
        return anchorGroupId != null && item.getIdInDatabase() == anchorGroupId;
    }
}
