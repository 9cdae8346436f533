/*
 * Reports the purchase-dismissed flag, which comes from a boolean resource rather than a stored
 * preference. The application's Resources are fetched in the constructor and reused on every
 * check.
 */
package com.server.auditor.ssh.client.utils;

import android.content.res.Resources;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

public final class PurchaseDismissedChecker {
    private Resources resources;

    public PurchaseDismissedChecker() {
        if (resources == null) {
            resources = com.server.auditor.ssh.client.app.TermiusApplication
                    .getInstance().getResources();
        }
    }

    /**
     * Method to check the purchase dismissed flag.
     *
     * @return true or false.
     */
    public boolean isPurchaseDismissed() {
        return resources.getBoolean(R.bool.purchase_dismissed_enable);
    }
}
