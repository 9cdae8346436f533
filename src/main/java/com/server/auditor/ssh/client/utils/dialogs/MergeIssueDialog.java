/*
 * Shows a warning dialog about one record the sync server rejected in a bulk request, and lets the
 * user delete that record locally and then resync. show checks the request, builds the message
 * from the type prefix and a description from describeObject, and attaches removeMergedItem to the
 * positive button. describeObject and removeMergedItem share the adapter field: the first chooses
 * the database adapter for the object type, and the second deletes through it. removeMergedItem
 * then calls startFullSync on the helper that show stored. While a dialog from this instance is
 * visible, further show calls are ignored.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Each instance holds its own context, its last dialog and the state carried from show to the
 * button click. Because show returns early while this.dialog is showing, the adapter and helper
 * cannot be overwritten between building a message and its click.
 */
public final class MergeIssueDialog {
    /**
     * describeObject compares the incoming object type string with each constant's toString, which
     * is the enum name, for example "group_set". Constant names must match the server's type
     * strings exactly; renaming one stops that type from being recognised.
     */
    enum SetType {
        group_set,
        sshconfig_set,
        telnetconfig_set,
        host_set,
        identity_set,
        pfrule_set,
        tag_set,
        taghost_set,
        hostsnippet_set,
        proxycommand_set, portknocking_set, snippet_set, knownhost_set, hostchain_set,
        sshkeycrypt_set
    }

    /**
     * Used both to build the dialog and to load every localized string in the message.
     */
    private Context context;
    /**
     * Kept after creation so show can tell whether a dialog is still on screen.
     */
    private AlertDialog dialog;
    /**
     * Set by show and read only by removeMergedItem, after the user confirms.
     */
    private SyncServiceHelper syncService;
    /**
     * Written by describeObject and read by removeMergedItem; null means the object type was not
     * recognised.
     */
    private DbAdapterAbstract<?> adapter;

    public MergeIssueDialog(Context context) {
        this.context = context;
    }

    // Returns the part of the object type before the first underscore.
    private String stripSuffix(String string) {
        // split returns the text before the first underscore, so "taghost_set" becomes "taghost"
        // and "sshkeycrypt_set" becomes "sshkeycrypt". A type starting with an underscore, such as
        // "_set", gives an empty string.
        if (string.contains("_"))
            return string.split("_")[0];

        return string;
    }

    // Builds a readable description of the object and remembers the adapter that stores it.
    private String describeObject(String objectType, Long localId, Long remoteId) {
        // Every branch also stores the adapter for this object type in the adapter field (null for
        // an unknown type), and removeMergedItem later deletes through that adapter. This call must
        // therefore run before the positive button can be clicked, and it must describe the same
        // item that will be removed.
        if (objectType.equals(SetType.group_set.toString())) {
            // A local id is preferred over a remote id, and the remote id is used only when the
            // local one is null. A group that is not found produces an empty description.
            this.adapter = AppCacheStore.getInstance().getGroupDBAdapter();
            GroupDBModel group = (localId != null)
                    ? ((GroupDBAdapter) this.adapter).getItemByLocalId(localId)
                    : ((GroupDBAdapter) this.adapter).getItemByRemoteId(remoteId);
            return group != null ? group.getTitle() : "";
        } else if (objectType.equals(SetType.host_set.toString())) {
            HostsDBAdapter hostsDBAdapter = AppCacheStore.getInstance().getHostDBAdapter();
            this.adapter = hostsDBAdapter;
            String title = "";
            // With a local id the host's display name is used, with only a remote id the stored
            // title. A missing host leaves the title empty.
            if (localId != null) {
                Host host = hostsDBAdapter.getApplicationModel(localId);
                if (host != null) {
                    title = HostUtils.getDisplayName(host);
                }
            } else {
                HostDBModel hostModel = hostsDBAdapter.getItemByRemoteId(remoteId);
                if (hostModel != null) {
                    title = hostModel.getTitle();
                }
            }
            return title;
        } else if (objectType.equals(SetType.sshconfig_set.toString())) {
            // The adapter stored here is the SSH config adapter, but the text comes from the hosts
            // that point to this config. Only the first matching host's address is shown.
            this.adapter = AppCacheStore.getInstance().getSshConfigDBAdapter();

            HostsDBAdapter hostsDBAdapter = AppCacheStore.getInstance().getHostDBAdapter();
            List<HostDBModel> items = new ArrayList<>();
            if (localId != null)
                items = hostsDBAdapter.getItemList(String.format("%s = %d", "ssh_config_id", localId));
            if (items.isEmpty()) 
                return context.getString(R.string.dialog_merge_issue_ssh_config_not_related);
            else 
                return String.format(context.getString(R.string.dialog_merge_issue_ssh_config), items.get(0).getAddress());
        } else if (objectType.equals(SetType.telnetconfig_set.toString())) {
            // Works like the SSH config branch, but matches hosts on telnet_config_id and uses the
            // telnet strings.
            this.adapter = AppCacheStore.getInstance().getTelnetConfigDBAdapter();
            HostsDBAdapter hostsDBAdapter = AppCacheStore.getInstance().getHostDBAdapter();
            List<HostDBModel> items = new ArrayList<>();
            if (localId != null)
                items = hostsDBAdapter.getItemList(String.format("%s = %d", "telnet_config_id", localId));
            if (items.isEmpty())
                return context.getString(R.string.dialog_merge_issue_telnet_config_not_related);
            else
                return String.format(context.getString(R.string.dialog_merge_issue_telnet_config), items.get(0).getAddress());
        } else if (objectType.equals(SetType.proxycommand_set.toString())) {
            this.adapter = AppCacheStore.getInstance().getProxyDBAdapter();
            ProxyDBModel proxy = (localId != null)
                    ? ((ProxyDBAdapter) this.adapter).getItemByLocalId(localId)
                    : ((ProxyDBAdapter) this.adapter).getItemByRemoteId(remoteId);
            if (proxy == null) {
                return "";
            }
            String hostname = proxy.getHost();
            // The port is appended only when it is positive. A host "h" with port 2222 gives
            // "h:2222", and with port 0 it gives just "h".
            return (proxy.getPort() > 0) ? hostname.concat(":").concat(String.valueOf(proxy.getPort())) : hostname;
        } else if (objectType.equals(SetType.identity_set.toString())) {
            this.adapter = AppCacheStore.getInstance().getIdentityDBAdapter();
            IdentityDBModel identity = (localId != null)
                    ? ((IdentityDBAdapter) this.adapter).getItemByLocalId(localId)
                    : ((IdentityDBAdapter) this.adapter).getItemByRemoteId(remoteId);
            // The title is shown when it is non-empty; otherwise the username is shown. A missing
            // identity gives an empty string.
            return identity == null ? "" : TextUtils.isEmpty(identity.getTitle()) ? identity.getUsername() : identity.getTitle();
        } else if (objectType.equals(SetType.sshkeycrypt_set.toString())) {
            this.adapter = AppCacheStore.getInstance().getSshKeyDBAdapter();
            SshKeyDBModel sshKey = (localId != null)
                    ? ((SshKeyDBAdapter) this.adapter).getItemByLocalId(localId)
                    : ((SshKeyDBAdapter) this.adapter).getItemByRemoteId(remoteId);
            // The key is described only by its label.
            return sshKey != null ? sshKey.getLabel() : "";
        } else if (objectType.equals(SetType.tag_set.toString())) {
            this.adapter = AppCacheStore.getInstance().getTagDBAdapter();
            TagDBModel tag = (localId != null)
                    ? ((TagDBAdapter) this.adapter).getItemByLocalId(localId)
                    : ((TagDBAdapter) this.adapter).getItemByRemoteId(remoteId);
            return tag != null ? tag.getTitle() : "";
        } else if (objectType.equals(SetType.taghost_set.toString())) {
            this.adapter = AppCacheStore.getInstance().getTagHostDBAdapter();
            TagHostDBModel tagModel = (localId != null)
                    ? ((TagHostDBAdapter)this.adapter).getItemByLocalId(localId)
                    : ((TagHostDBAdapter)this.adapter).getItemByRemoteId(remoteId);
            // The link row holds local ids of the tag and the host. If it or either one is gone,
            // an empty description is returned.
            if (tagModel == null) {
                return "";
            }
            // Both parts are looked up by local id, even when the link row itself was found by its
            // remote id.
            TagDBModel tag = AppCacheStore.getInstance().getTagDBAdapter().getItemByLocalId(tagModel.getTagId());
            HostDBModel host = AppCacheStore.getInstance().getHostDBAdapter().getItemByLocalId(tagModel.getHostId());
            return (host != null && tag != null) ? String.format(context.getResources().getString(R.string.dialog_merge_issue_tag_host),
                    host.getAddress(), tag.getTitle()) : "";
        } else if (objectType.equals(SetType.pfrule_set.toString())) {
            this.adapter = AppCacheStore.getInstance().getPFRulesDBAdapter();
            RuleDBModel ruleModel = (localId != null)
                    ? ((PFRulesDBAdapter)this.adapter).getItemByLocalId(localId)
                    : ((PFRulesDBAdapter)this.adapter).getItemByRemoteId(remoteId);
            // The resource string receives three values in this order: host, local port, remote
            // port.
            return ruleModel == null ? "" : String.format(context.getResources().getString(R.string.dialog_merge_issue_pfrule),
                    ruleModel.getHost(), ruleModel.getLocalPort(), ruleModel.getRemotePort());
        } else if (objectType.equals(SetType.hostsnippet_set.toString())) {


            final SnippetHostDBAdapter snippetHostAdapter = AppCacheStore.getInstance().getSnippetHostDBAdapter();
            final HostsDBAdapter hostAdapter = AppCacheStore.getInstance().getHostDBAdapter();
            final SnippetDBAdapter snippetAdapter = AppCacheStore.getInstance().getSnippetDBAdapter();
            // The link adapter is stored rather than the host or snippet adapter, so confirming
            // deletes only the link row.
            this.adapter = snippetHostAdapter;
            SnippetHostDBModel snippetHostModel = (localId != null)
                    ? snippetHostAdapter.getItemByLocalId(localId)
                    : snippetHostAdapter.getItemByRemoteId(remoteId);
            if (snippetHostModel != null) {
                HostDBModel host = hostAdapter.getItemByLocalId(snippetHostModel.getHostId());
                SnippetDBModel snippet = snippetAdapter.getItemByLocalId(snippetHostModel.getSnippetId());
                // When both linked records exist, the host address and snippet title are shown.
                // Otherwise the raw local ids of the host and snippet are shown as numbers.
                return (host != null && snippet != null) ?
                        String.format("Host'n'Snippet bulk model with %1$s host and %2$s snippet",
                                host.getAddress(), snippet.getTitle())
                        : String.format(Locale.getDefault(),
                                "Host'n'Snippet bulk model with %1$d host and %2$d snippet",
                                snippetHostModel.getHostId(), snippetHostModel.getSnippetId());
            } else {
                // A missing record is logged and described by its ids. The adapter stays set, so
                // confirming still tries a delete by id.
                Timber.e(new IllegalArgumentException("MergeIssueDialog hostsnippet_set SnippetHostDBModel is null"));
                return "Host'n'Snippet bulk model with localId=" + localId + "; remoteId=" + remoteId;
            }
        } else if (objectType.equals(SetType.portknocking_set.toString())) {
            PortKnockingDBAdapter portKnockingDbAdapter = AppCacheStore.getInstance().getPortKnockingDBAdapter();
            // From here on, the branches follow the same pattern: store the adapter, look up by
            // local id first, describe the record, or log and fall back to the ids if it is
            // missing.
            this.adapter = portKnockingDbAdapter;
            PortKnockingDBModel portKnockingDBModel = localId != null ? portKnockingDbAdapter.getItemByLocalId(localId) :
                    portKnockingDbAdapter.getItemByRemoteId(remoteId);
            if (portKnockingDBModel != null) {
                return String.format(Locale.getDefault(),
                        "Port knocking model %1$s", portKnockingDBModel.getTitle());
            } else {
                Timber.e(new IllegalArgumentException("MergeIssueDialog portknocking_set PortKnockingDBModel is null"));
                return "Port knocking model with localId=" + localId + "; remoteId=" + remoteId;
            }
        } else if (objectType.equals(SetType.snippet_set.toString())) {
            SnippetDBAdapter snippetDBAdapter = AppCacheStore.getInstance().getSnippetDBAdapter();
            // Only the snippet title is shown in the description.
            this.adapter = snippetDBAdapter;
            SnippetDBModel snippetDBModel = localId != null ? snippetDBAdapter.getItemByLocalId(localId) :
                    snippetDBAdapter.getItemByRemoteId(remoteId);
            if (snippetDBModel != null) {
                return String.format(Locale.getDefault(),
                        "Snippet model %1$s", snippetDBModel.getTitle());
            } else {
                Timber.e(new IllegalArgumentException("MergeIssueDialog snippet_set SnippetDBModel is null"));
                return "Snippet model with localId=" + localId + "; remoteId=" + remoteId;
            }
        } else if (objectType.equals(SetType.knownhost_set.toString())) {
            KnownHostsDBAdapter knownHostsDBAdapter = AppCacheStore.getInstance().getKnownHostsDBAdapter();

            // The description places the hostname and the stored public key one after the other.
            this.adapter = knownHostsDBAdapter;
            KnownHostsDBModel knownHostsDBModel = localId != null ? knownHostsDBAdapter.getItemByLocalId(localId) :
                    knownHostsDBAdapter.getItemByRemoteId(remoteId);

            if (knownHostsDBModel != null) {
                return String.format(Locale.getDefault(),
                        "Known host %1$s\n%2$s", knownHostsDBModel.getHostname(), knownHostsDBModel.getPublicKey());
            } else {
                Timber.e(new IllegalArgumentException("MergeIssueDialog knownhost_set KnownHostsDBModel is null"));
                return "Known host model with localId=" + localId + "; remoteId=" + remoteId;
            }
        } else if (objectType.equals(SetType.hostchain_set.toString())) {
            ChainHostsDBAdapter chainHostsDBAdapter = AppCacheStore.getInstance().getChainHostsDBAdapter();
            // The chain is inserted with %s, so its text is whatever getChainingHosts returns,
            // converted to a string.
            this.adapter = chainHostsDBAdapter;
            ChainHostsDBModel chainHostsDBModel = localId != null ? chainHostsDBAdapter.getItemByLocalId(localId) :
                    chainHostsDBAdapter.getItemByRemoteId(remoteId);
            if (chainHostsDBModel != null) {
                return String.format(Locale.getDefault(),
                        "Host chain %1$s", chainHostsDBModel.getChainingHosts());
            } else {
                Timber.e(new IllegalArgumentException("MergeIssueDialog hostchain_set ChainHostsDBModel is null"));
                return "Host chain model with localId=" + localId + "; remoteId=" + remoteId;
            }
        } else {
            // The adapter is cleared so that removeMergedItem cannot delete through an adapter
            // left from an earlier call on this instance. Instead, it logs and stops.
            this.adapter = null;
            boolean hasRemoteId = remoteId != null;
            Timber.e(new IllegalArgumentException("MergeIssueDialog Cannot handle " + objectType + " object" +
                    " hasLocalId=" + (localId != null) + "; hasRemoteId=" + hasRemoteId));
            return "Cannot handle " + objectType + " object with localId="
                    + localId + "; remoteId=" + remoteId;
        }
    }

    /**
     * Deletes the conflicting record locally, preferring the local id over the remote id, and then
     * starts a full sync. If no adapter was stored, the error is logged, nothing is deleted and no
     * sync is started.
     */
    private void removeMergedItem(final BulkBadRequest mergedItem) {
        if (this.adapter == null) {
            // Gson turns the type into a JSON string literal, with quotes and escaping, for the
            // log message.
            String objectTypeJsonString = new Gson().toJson(mergedItem.getObjectType());
            Timber.e(new IllegalStateException(String.format(Locale.getDefault(),
                    "Cannot handle merge issue by error: %1$s; {%2$s} ",
                    mergedItem.getErrorMessage(), objectTypeJsonString)));
            return;
        }
        if (mergedItem != null) {
            // The local id wins when both ids are present. If neither is set, nothing is deleted,
            // but the full sync below still starts; show refuses requests that have neither id.
            if (mergedItem.getLocalId() != null) {
                this.adapter.removeItemByLocalId(mergedItem.getLocalId());
            } else if (mergedItem.getRemoteId() != null) {
                this.adapter.removeItemByRemoteId(mergedItem.getRemoteId());
            }
        }

        // This runs after every local delete attempt, including one that matched no row, so the
        // server is asked for a full sync each time the user confirms with a known type.
        this.syncService.startFullSync();
    }

    public void show(final BulkBadRequest mergedItem, SyncServiceHelper syncService) {
        // No dialog is built and syncService is left unchanged when a dialog is still visible, the
        // request is null, the request has neither id, or it has no error message.
        if ((this.dialog != null && this.dialog.isShowing())
           || mergedItem == null || (mergedItem.getLocalId() == null && mergedItem.getRemoteId() == null)
           || mergedItem.getErrorMessage() == null) {
            return;
        }

        // This is stored before the dialog exists so that the click listener uses this helper. A
        // later successful show call replaces it.
        this.syncService = syncService;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // describeObject runs here, while the message is built, so the adapter is fixed before
        // either button can be pressed. The resource string receives the type prefix and the
        // description, and the result is parsed as HTML, so any markup characters in the
        // description are interpreted as markup.
        builder.setTitle(R.string.dialog_title_merge_issue)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(String.format(context.getString(R.string.dialog_message_merge_issue),
                        stripSuffix(mergedItem.getObjectType()),
                        describeObject(mergedItem.getObjectType(), mergedItem.getLocalId(), mergedItem.getRemoteId()))))
                .setPositiveButton(R.string.dialog_positive_merge_issue, new DialogInterface.OnClickListener() {
                    // The listener captures mergedItem, which removeMergedItem uses for the ids
                    // and for logging.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed first, so the deletion and the start of the sync
                        // happen after it has gone from the screen.
                        dialog.cancel();
                        // This deletes through whatever adapter describeObject stored for this
                        // same request.
                        removeMergedItem(mergedItem);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog. No record is deleted and no sync
                        // starts.
                        dialog.cancel();
                    }
                });

        // The created dialog is stored before it is shown, so the isShowing check at the top of
        // show sees it.
        this.dialog = builder.create();
        this.dialog.show();
    }
}
