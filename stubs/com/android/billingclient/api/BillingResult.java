// Stand-in for the Google Play Billing Library's BillingResult (the library version the app is
// written for is not served, and no store runs here).
package com.android.billingclient.api;

/**
 * Outcome of a billing call. Codes as in BillingResponseCode: 0 OK, 1 USER_CANCELED,
 * 4 ITEM_UNAVAILABLE, 7 ITEM_ALREADY_OWNED, -1 SERVICE_DISCONNECTED.
 */
public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
