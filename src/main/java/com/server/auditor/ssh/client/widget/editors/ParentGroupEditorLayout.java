/*
 * Shows the host's parent group as a root-first breadcrumb of group titles, and lets the user pick
 * a group in GroupChooserFragment or detach it. Picking, detaching and outside calls all go
 * through setParentGroup, which updates the text and buttons, stores the group in the shared
 * HostEditModel and notifies the listeners. The group list is read at construction and used to
 * walk parent links; the editor is enabled only if it holds at least one group. setHostEditModel
 * and setListeners must run before a group is set or the chooser opens, because those paths use
 * the model and fragment manager without null checks.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.groups.GroupChooserFragment;
import com.server.auditor.ssh.client.fragments.hosts.editor.HostEditModel;
import com.server.auditor.ssh.client.fragments.hosts.listeners.GroupChangeListener;
import com.server.auditor.ssh.client.fragments.hosts.listeners.GroupSelectionListener;

import java.util.ArrayList;
import java.util.List;

public class ParentGroupEditorLayout extends LinearLayout {
    private TextView groupTextView;
    private ImageButton chooserButton;
    private ImageButton detachButton;
    private FragmentManager fragmentManager;
    /**
     * Non-deleted groups loaded once in initViews; collectParentChain resolves parent ids against
     * this list.
     */
    private List<GroupDBModel> groups;
    private LinearLayout container;
    private Context context;
    private Long currentGroupId = null;
    private GroupSelectionListener groupSelectionListener;
    private GroupChangeListener groupChangeListener;
    private HostEditModel hostEditModel;
    private OnGroupAppliedListener groupAppliedListener;

    public ParentGroupEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ParentGroupEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // inflate with this as root attaches the layout and returns this, so container is this
        // view and its click listener covers the whole row.
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.parent_group_item_layout, this);
        chooserButton = container.findViewById(R.id.group_chooser_image_button);
        detachButton = container.findViewById(R.id.detach_group_button);
        groupTextView = container.findViewById(R.id.group_text_view);
        groups = AppCacheStore.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        // Runs only after the views are found, because setEnabled sets their colors and listeners.
        setEnabled(groups.size() > 0);
    }

    private void onAttachClick(View v) {
        openGroupChooser();
    }

    private void onGroupPicked(GroupDBModel groupDBModel) {
        setParentGroup(groupDBModel);
        // Applies the group, then pops the chooser that openGroupChooser pushed onto the back
        // stack.
        fragmentManager.popBackStack();
    }

    /**
     * Builds the chain root-first: it prepends the group, then recurses into the listed group
     * whose id equals its parent id. Example: C has parent B, and B has parent A; the list grows
     * [C], then [B, C], then [A, B, C]. A parent missing from groups ends the chain there, and
     * null input adds nothing.
     */
    private void collectParentChain(GroupDBModel groupDBModel, List<GroupDBModel> resList) {
        if (groups == null || groupDBModel == null) return;
        resList.add(0, groupDBModel);
        for (GroupDBModel g : groups) {
            if (groupDBModel.getParentGroupId() != null && g.getIdInDatabase() == groupDBModel.getParentGroupId())
                collectParentChain(g, resList);
        }
    }

    private void clearParentGroup() {
        setParentGroup(null);
    }

    private void onDetachClick(View v) {
        clearParentGroup();
    }

    private void openGroupChooser() {
        // The current parent's id becomes the chooser's anchor, unless no parent is set or its id
        // is 0.
        Long anchorGroup = null;
        if (hostEditModel.parentGroup != null && hostEditModel.parentGroup.getIdInDatabase() != 0) {
            anchorGroup = hostEditModel.parentGroup.getIdInDatabase();
        }
        GroupChooserFragment fragment;
        // With a current group id, the two-argument factory gets that id plus the anchor;
        // otherwise only the anchor is passed.
        if (currentGroupId != null) {
            fragment = GroupChooserFragment.newInstance(currentGroupId, anchorGroup);
        } else {
            fragment = GroupChooserFragment.newInstance(anchorGroup);
        }
        fragment.setOnGroupChosenListener(this::onGroupPicked);
        // The chooser replaces content_frame on the back stack, so the pop in onGroupPicked
        // returns to the editor.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    private void onChooseClick(View v) {
        openGroupChooser();
    }

    private void onGroupClick(View v) {
        openGroupChooser();
    }

    /**
     * Enabling sets the active colors and attaches handlers: every handler but detach opens the
     * chooser, and detach clears the group. Disabling sets the inactive colors and removes all
     * four handlers, so taps do nothing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            groupTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_selector);
            container.setOnClickListener(this::onGroupClick);
            chooserButton.setOnClickListener(this::onChooseClick);
            detachButton.setOnClickListener(this::onDetachClick);
            groupTextView.setOnClickListener(this::onAttachClick);
        } else {
            groupTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            container.setOnClickListener(null);
            chooserButton.setOnClickListener(null);
            detachButton.setOnClickListener(null);
            groupTextView.setOnClickListener(null);
        }
    }

    public void setListeners(FragmentManager fragmentManager,
                             @Nullable GroupSelectionListener groupListener,
                             @Nullable GroupChangeListener changeListener) {
        this.fragmentManager = fragmentManager;
        this.groupSelectionListener = groupListener;
        this.groupChangeListener = changeListener;
    }

    public void setCurrentGroupId(Long groupId) {
        currentGroupId = groupId;
    }

    public void setHostEditModel(HostEditModel model) {
        this.hostEditModel = model;
    }

    public void setOnGroupAppliedListener(OnGroupAppliedListener listener) {
        this.groupAppliedListener = listener;
    }

    /**
     * Null clears the text and shows the chooser button. A group shows its breadcrumb and swaps in
     * the detach button, in black when its id is positive and otherwise in the hint color. The
     * text view's tag holds the model itself.
     */
    public void setParentGroup(GroupDBModel groupDBModel) {
        if (groupTextView != null) {
            groupTextView.setTag(groupDBModel);
            if (groupDBModel == null) {
                groupTextView.setText("");
                chooserButton.setVisibility(View.VISIBLE);
                detachButton.setVisibility(View.GONE);
            } else {
                List<GroupDBModel> parentChain = new ArrayList<>();
                collectParentChain(groupDBModel, parentChain);
                // Example: chain A, B, C gives A, separator, B, separator, C, because the spaced
                // separator glyph is added only before a title that is not the first.
                StringBuffer breadcrumb = new StringBuffer();
                for (GroupDBModel g : parentChain) {
                    if (breadcrumb.length() != 0)
                        breadcrumb.append(" \u276f ");
                    breadcrumb.append(g.getTitle());
                }
                groupTextView.setText(breadcrumb);
                if (groupDBModel.getIdInDatabase() > 0) {
                    groupTextView.setTextColor(Color.BLACK);
                } else {
                    groupTextView.setTextColor(getResources().getColor(R.color.label_like_hint_text_color));
                }
                chooserButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }

        // hostEditModel must already be set. It is written even when the text view is absent.
        hostEditModel.parentGroup = groupDBModel;

        // The selection and change listeners fire only when both were passed to setListeners; the
        // applied listener fires on its own.
        if (context != null && groupSelectionListener != null && groupChangeListener != null) {
            groupSelectionListener.onGroupSelected(groupDBModel);
            groupChangeListener.onGroupChanged(groupDBModel);
        }
        if (groupAppliedListener != null) {
            groupAppliedListener.onGroupApplied(groupDBModel);
        }
    }

    public interface OnGroupAppliedListener {
        void onGroupApplied(GroupDBModel selectedGroup);
    }
}
