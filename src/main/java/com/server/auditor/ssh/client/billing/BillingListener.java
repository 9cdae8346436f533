package com.server.auditor.ssh.client.billing;

/**
 * Told by a BillingProvider when subscription details have loaded and when a purchase is done,
 * after which the purchase screen closes.
 */
public interface BillingListener {

    void onSubscriptionInfoLoaded();

    void onBillingClosed();
}
