/*
 * Contract for a billing backend: period names such as "yearly" or "monthly" select a product to
 * buy or price, and the remaining methods report the token, the SKU and readiness.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Intent;

public interface BillingProvider {

    void purchase(String period);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    String getPurchaseToken();

    String getPrice(String period);

    BillingPrice getPriceDetails(String period);

    String getSku();

    boolean isConnected();

    boolean isSubscriptionSupported();

    boolean isPurchaseEnabled();

    void setListener(BillingListener listener);

    void refresh();

}
