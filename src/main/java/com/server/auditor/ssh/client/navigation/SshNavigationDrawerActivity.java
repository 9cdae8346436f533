package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper;
import com.server.auditor.ssh.client.billing.PremiumScreenScheduler;
import com.server.auditor.ssh.client.fragments.hosts.editor.HostEditorFragment;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.BulkResponseHandler;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.HostIntentParser;
import com.server.auditor.ssh.client.utils.dialogs.MergeIssueDialog;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

/**
 * The launcher screen; its content goes into {@code R.id.content_frame}.
 */
public class SshNavigationDrawerActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {

    private MergeIssueDialog mergeIssueDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // An ssh:// link stores its host (or finds the stored one) and shows it in the title.
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Host host = HostIntentParser.parseHostFromIntent(intent);
            if (host != null) {
                setTitle(HostUtils.getDisplayName(host));
            }
        }
        // Logout asks for the login screen; a login refused by the server as outdated, for the alert.
        if ("VIEW_LOGIN_FRAGMENT".equals(intent.getAction())) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if ("VIEW_OUTDATE_ALERT".equals(intent.getAction())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.outdated_app_title)
                    .setMessage(R.string.outdated_app_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        // A stored login on a new process gets its profile, and with it the login and sync states.
        if (AppSession.getInstance().isLoggedIn()) {
            AppCacheStore.getInstance().getSyncServiceHelper().startGetUserProfile();
        }
        // Opens the premium features screen when it is due (logged out, at most once per 30 days).
        new PremiumScreenScheduler(this).shouldShowPurchaseScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.new_host_menu_item, Menu.NONE, R.string.new_host);
        menu.add(Menu.NONE, R.id.logout_menu_item, Menu.NONE, R.string.logout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_host_menu_item) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new HostEditorFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        if (item.getItemId() == R.id.logout_menu_item) {
            AppCacheStore.getInstance().getSyncServiceHelper().startLogout();
            LogoutHelper.logoutAndShowLogin(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // While shown, a bulk upload the server refused for one object offers to drop that object.
    @Override
    protected void onResume() {
        super.onResume();
        AppCacheStore.getInstance().getSyncServiceHelper().addListener(this);
    }

    @Override
    protected void onPause() {
        AppCacheStore.getInstance().getSyncServiceHelper().removeListener(this);
        super.onPause();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        BulkBadRequest rejected = resultData == null ? null
                : resultData.getParcelable(BulkResponseHandler.BUNDLE_BULK_BAD_REQUEST);
        if (rejected != null) {
            if (mergeIssueDialog == null) {
                mergeIssueDialog = new MergeIssueDialog(this);
            }
            mergeIssueDialog.show(rejected, AppCacheStore.getInstance().getSyncServiceHelper());
        }
    }
}
