/*
 * Collects a new host's settings in several editor widgets, then stores the host and opens its
 * terminal. The view is inflated once and kept, so coming back from a picker finds the same
 * widgets and listeners. setUpEditors hands one shared SshProperties to the mosh and proxy editors
 * and hands hostEditModel to the parent-group editor. Choosing a group passes that group's stored
 * SSH config to the editors as merge hints, and changing the group re-initializes the identity and
 * proxy editors with it. save checks the fields, builds a Host from the shared objects, stores it
 * through SyncHostsHelper, leaves the editor and starts the terminal with the returned id.
 */
package com.server.auditor.ssh.client.fragments.hosts.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.fragments.hosts.listeners.GroupChangeListener;
import com.server.auditor.ssh.client.fragments.hosts.listeners.GroupSelectionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.hosts.SyncHostsHelper;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout;

import java.net.URI;
import java.util.Collections;

/**
 * A new host: address, credentials, mosh, parent group and proxy, saved into the local tables;
 * the saved host's terminal opens.
 */
public class HostEditorFragment extends Fragment implements GroupSelectionListener, GroupChangeListener {

    /**
     * Shared with the parent-group editor, whose choice lands in parentGroup; save reads that
     * group into the new Host.
     */
    private final HostEditModel hostEditModel = new HostEditModel();
    /**
     * All seven settings start as null (unset). The same object goes to the mosh and proxy editors
     * and, at save, into the Host, so anything left untouched stays unset in the stored host.
     */
    private final SshProperties sshProperties = new SshProperties(null, null, null, null, null, null, null);

    // Kept while a picker covers the editor, so the widgets keep what was entered.
    private View rootView;
    private HostnameEditorLayout hostnameEditor;
    private IdentityEditorLayout identityEditor;
    private MoshEditorLayout moshEditor;
    private ParentGroupEditorLayout parentGroupEditor;
    private ProxyEditorLayout proxyEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates. Later calls, such as after a picker is popped, return the
        // kept view, so the editors are not wired twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.host_editor_layout, container, false);
            // The state saved when a picker covered the form would undo the picker's choice.
            ((ViewGroup) rootView).getChildAt(0).setSaveFromParentEnabled(false);
            setUpEditors();
        }
        return rootView;
    }

    /**
     * Runs once per inflated view. It looks up the five editors and connects them to the fragment
     * manager, to the shared model objects and to this fragment's callbacks.
     */
    private void setUpEditors() {
        FragmentManager fragmentManager = getFragmentManager();
        hostnameEditor = rootView.findViewById(R.id.hostname_editor);
        identityEditor = rootView.findViewById(R.id.identity_editor);
        moshEditor = rootView.findViewById(R.id.mosh_editor);
        parentGroupEditor = rootView.findViewById(R.id.parent_group_editor);
        proxyEditor = rootView.findViewById(R.id.proxy_editor);

        hostnameEditor.setFragmentManager(fragmentManager);
        // The hostname editor reports validity changes here, and parsed URIs on the next line;
        // both callbacks fill other parts of this screen.
        hostnameEditor.setOnChainStateChangedListener(this::onChainStateChanged);
        hostnameEditor.setOnUriParsed(this::onUriParsed);
        identityEditor.initialize(fragmentManager, null);
        moshEditor.setConfig(sshProperties);
        parentGroupEditor.setHostEditModel(hostEditModel);
        parentGroupEditor.setListeners(fragmentManager, this, this);
        proxyEditor.setConfig(sshProperties);
        proxyEditor.setup(fragmentManager, null);
        rootView.findViewById(R.id.save_host_button).setOnClickListener(v -> save());
    }

    /** The screen's title follows the address while it is valid. */
    private void onChainStateChanged(boolean valid, String address) {
        // A valid address becomes the title as typed; an invalid one puts back the new-host
        // string.
        getActivity().setTitle(valid ? address : getString(R.string.new_host));
    }

    private void onUriParsed(Connection connection) {
        URI uri = connection.getUri();
        if (uri != null) {
            hostnameEditor.setHostname(uri.getHost());
            if (uri.getUserInfo() != null) {
                identityEditor.getUsernameEditText().setText(uri.getUserInfo());
            }
        }
    }

    /** The group's own settings are shown as hints for what the host leaves unset. */
    @Override
    public void onGroupSelected(GroupDBModel group) {
        // A null group, or a group without an SSH config id, leaves config null. All three editors
        // then get null, which removes any earlier group's hints.
        SshConfigDBModel config = group == null || group.getSshConfigId() == null ? null
                : AppCacheStore.getInstance().getSshConfigDBAdapter().getItemByLocalId(group.getSshConfigId());
        SshProperties groupProperties = config == null ? null : config.convertToSshConfig();
        identityEditor.setMergeIdentity(groupProperties == null ? null : groupProperties.getIdentity());
        moshEditor.setMergeConfig(groupProperties);
        proxyEditor.setMergeProxy(groupProperties == null ? null : groupProperties.getProxy());
    }

    /** Detaching a key or proxy falls back to the new group's. */
    @Override
    public void onGroupChanged(GroupDBModel group) {
        // The group is passed as given, so a detached group reaches both editors as null.
        identityEditor.initialize(getFragmentManager(), group);
        proxyEditor.setup(getFragmentManager(), group);
    }

    /**
     * Needs a valid host name, and a valid username unless a saved identity is attached (its
     * fields are hidden then).
     */
    private void save() {
        Identity identity = identityEditor.getIdentity();
        boolean hostnameValid = hostnameEditor.isValid();
        // && binds before ||, so the username is checked only when no visible identity is
        // attached. Both checks run before the early return, so a bad host name does not skip the
        // username check.
        boolean usernameValid = identity != null && identity.isVisible() || identityEditor.validateWithMessages();
        if (!hostnameValid || !usernameValid) {
            return;
        }
        // Must come before the Host is built, because the Host holds this same sshProperties
        // object.
        moshEditor.saveToConfig();
        sshProperties.setIdentity(identity);
        // Title, both config ids and id are null, so the Host's id is 0 until stored.
        Host host = new Host(null, hostnameEditor.getHostname(), sshProperties, null, null,
                hostEditModel.parentGroup, null);
        AppCacheStore store = AppCacheStore.getInstance();
        // The returned id is the stored row's, and the terminal is started with it; the second
        // argument passes no further items.
        long hostId = SyncHostsHelper.addHosts(store.getHostUtils(store.getSyncServiceHelper()).getHostSyncModel(host),
                Collections.emptyList());
        // The editor leaves the back stack before the terminal starts.
        getFragmentManager().popBackStack();
        // The saved host's terminal opens.
        TerminalActivity.start(getActivity(), hostId);
    }
}
