// Stand-in for the Google Play Billing Library's PurchasesUpdatedListener (the library version the
// app is written for is not served, and no store runs here).
package com.android.billingclient.api;

import android.support.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
