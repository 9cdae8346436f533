/*
 * Builds the billing provider for an activity; each call returns a new GoogleBillingProvider.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;

public final class BillingProviderFactory {

    private BillingProviderFactory() {
    }

    public static BillingProvider create(Activity activity) {
        return new GoogleBillingProvider(activity);
    }
}
