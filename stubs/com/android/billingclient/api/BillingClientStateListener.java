// Stand-in for the Google Play Billing Library's BillingClientStateListener (the library version
// the app is written for is not served, and no store runs here).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
