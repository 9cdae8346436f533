package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.billing.PremiumScreenScheduler;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.HostIntentParser;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

/**
 * The launcher screen; its content goes into {@code R.id.content_frame}.
 */
public class SshNavigationDrawerActivity extends SshBaseFragmentActivity {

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
        // Opens the premium features screen when it is due (logged out, at most once per 30 days).
        new PremiumScreenScheduler(this).shouldShowPurchaseScreen();
    }
}
