/*
 * Sells subscriptions through the Google Play Billing library. The constructor connects the
 * client; once setup succeeds and subscriptions are supported, it fetches details for two SKUs
 * into skuDetailsById and loads owned purchases. purchase() maps a period to a SKU, remembers it
 * in selectedSku and launches the billing flow, whose outcome comes back in onPurchasesUpdated.
 * There, a success stores the token and SKU in preferences, updates the subscription when logged
 * in and opens a thanks screen. Price getters read the cached details, while the token and SKU
 * getters query owned purchases again on each call.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class GoogleBillingProvider implements PurchasesUpdatedListener, BillingProvider {


    /**
     * Creation time, used in onPurchasesUpdated to report how many seconds passed before a
     * purchase completed.
     */
    private Long startTimeMillis = System.currentTimeMillis();

    private BillingClient billingClient;

    /**
     * SKU details keyed by SKU id; empty until the async details query returns OK, so price
     * lookups fall back until then.
     */
    private Map<String, SkuDetails> skuDetailsById = new HashMap<>();

    /**
     * Snapshot of owned subscriptions, replaced by every queryPurchases call.
     */
    private List<Purchase> purchases = new ArrayList<>();

    private Activity activity;

    private BillingListener listener;

    /**
     * SKU last chosen in purchase(), defaulting to the annual one; it is stored alongside a new
     * purchase token and is the fallback answer of getSku().
     */
    private String selectedSku = "annual_v4_59.88";

    GoogleBillingProvider(Activity activity) {
        this.activity = activity;

        // Registering this object as listener routes every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connection is asynchronous; the callbacks below run once setup ends or the service
        // drops, and a drop is only logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("Billing service disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the library's OK code; both setup and subscription support must succeed
                // before details and purchases are loaded.
                if (billingResult.getResponseCode() == 0
                        && billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
                    querySkuDetails();
                    loadPurchases();
                }

            }
        });
    }

    /**
     * Callback for querySkuDetailsAsync; on OK it replaces the whole cache and tells the listener
     * prices are available, while any other code leaves the old cache untouched and the listener
     * uncalled.
     */
    private void handleSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            skuDetailsById.clear();
            for (SkuDetails skuDetails : skuDetailsList) {
                skuDetailsById.put(skuDetails.getSku(), skuDetails);
            }

            if (listener != null) {
                listener.onSubscriptionInfoLoaded();
            }
        }

    }

    private void loadPurchases() {
        // Synchronous query of owned subscriptions; a null list leaves purchases empty after the
        // clear.
        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        purchases.clear();
        if (result.getPurchasesList() != null) {
            purchases = new ArrayList<Purchase>(result.getPurchasesList());
        }
    }

    /**
     * Requests details for the monthly and annual SKUs that purchase(), getPrice() and
     * getPriceDetails() later look up by the same ids.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<String>();
        skuList.add("monthly_v5_9.99");
        skuList.add("annual_v4_59.88");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType("subs");
        billingClient.querySkuDetailsAsync(params.build(), this::handleSkuDetails);
    }

    /**
     * Does nothing; details and purchases are loaded only once, when the connection is set up.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchaseList) {
        // Maps the billing response code to a success path, an already-owned recovery path or an
        // analytics dismissal reason; codes not listed have no effect.
        switch (result.getResponseCode()) {
            case 0:
                if (purchaseList != null) {
                    // Each returned purchase is handled in turn, so a list of two purchases
                    // stores, reports and opens the thanks screen twice.
                    for (Purchase purchase : purchaseList) {
                        Gson gson = new Gson();
                        // Only the purchaseToken field of the purchase JSON is read, through
                        // PurchaseResponse.
                        final PurchaseResponse purchaseResponse = gson.fromJson(purchase.getOriginalJson(),
                                PurchaseResponse.class);


                        // The SKU written is selectedSku from the last purchase() call, not the
                        // SKU inside the purchase JSON.
                        AppCacheStore.getInstance().getPreferences().edit().putString("sa_pro_purchase_tooken", purchaseResponse.getPurchaseToken()).putString("sa_pro_subscription_sku", selectedSku).apply();
                        if (AppSession.getInstance().isLoggedIn()) {
                            // Seconds passed since this provider was created
                            int triialDuration = (int) ((Long.valueOf(
                                    System.currentTimeMillis()) - startTimeMillis) / 1000);
                            // Example: a purchase finishing 125,900 ms after construction reports
                            // 125 seconds, as integer division truncates.
                            AppCacheStore.getInstance().getSubscriptionUpdater().updateSubscription(activity,
                                    purchaseResponse.getPurchaseToken(), selectedSku, triialDuration);
                        }
                        // Only a FragmentActivity can host the shared BillingStateViewModel; other
                        // activities skip the flag.
                        if (activity instanceof FragmentActivity) {
                            ViewModelProviders.of((FragmentActivity) activity)
                                    .get(BillingStateViewModel.class)
                                    .getPurchaseCompleted()
                                    .setValue(Boolean.valueOf(true));
                        }
                        ThanksForSubscribing.start(activity);
                        if (listener != null) {
                            listener.onBillingClosed();
                        }
                    }


                }
                break;
            case 1:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.USER_CANCELED);
                break;
            case 2:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.CONNECTION_ISSUE);
                break;
            case 3:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.BILLING_ISSUE);
                break;
            case 4:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                break;
            case 5:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ERROR);
                break;
            case 6:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ERROR);
                break;
            // Code 7 is reported as already owned, so the existing token is reused instead of
            // buying again.
            case 7:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                String purchaseToken = getPurchaseToken();

                // With no owned subscription there is nothing to reuse, and only the analytics
                // report above happens.
                if (TextUtils.isEmpty(purchaseToken)) {
                    return;
                }
                if (listener != null) {
                    listener.onBillingClosed();
                }
                // Keep the existing purchase and continue with registration
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Token and SKU are saved in two separate edits to the default shared preferences.
                prefs.edit().putString("sa_pro_purchase_tooken", purchaseToken).apply();
                prefs.edit().putString("sa_pro_subscription_sku", selectedSku).apply();


                // Opens registration in LoginActivity and posts SubscriptionNotRestoredEvent,
                // which SubscriptionHelper turns into an error toast when it is registered on the
                // event bus.
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                intent.setAction("sa_action_registration");
                EventBus.getInstance().post(new SubscriptionNotRestoredEvent(
                        "Error code 7"));
                activity.startActivity(intent);
                break;
            case 8:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                break;
            case -3:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.CONNECTION_ISSUE);
                break;
            case -2:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                break;
            case -1:
                AnalyticsTracker.getInstance().reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.CONNECTION_ISSUE);
                break;
        }
    }

    @Override
    public void setListener(BillingListener billingListener) {
        this.listener = billingListener;
    }


    @Override
    public void purchase(String period) {
        // Nothing happens while the client is not ready, or for a period other than "yearly" or
        // "monthly".
        if (billingClient.isReady()) {
            switch (period) {
                case "yearly":
                    selectedSku = "annual_v4_59.88";
                    // Relies on querySkuDetails having cached the details for this SKU id.
                    BillingFlowParams flowParamsYearly = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsById.get("annual_v4_59.88"))
                            .build();

                    billingClient.launchBillingFlow(activity, flowParamsYearly);
                    break;
                case "monthly":
                    selectedSku = "monthly_v5_9.99";
                    BillingFlowParams flowParamsMonth = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsById.get("monthly_v5_9.99"))
                            .build();

                    billingClient.launchBillingFlow(activity, flowParamsMonth);
                    break;
            }

        }
    }


    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false: Play Billing delivers results through onPurchasesUpdated, not through
        // activity results.
        return false;
    }

    @Override
    public String getPurchaseToken() {
        // Each call runs a fresh synchronous query and replaces the purchases snapshot.
        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        purchases.clear();
        if (result.getPurchasesList() != null) {
            purchases = new ArrayList<Purchase>(result.getPurchasesList());
        }

        // Returns the first owned purchase's token, or an empty string when nothing is owned.
        for (Purchase purchase : purchases) {
            return purchase.getPurchaseToken();
        }

        return "";
    }

    @Override
    public String getPrice(String period) {
        // Reads the store's formatted price string from the cached details' JSON; an unknown
        // period or uncached details give "".
        Gson gson = new Gson();
        PriceResponse priceResponse = null;

        switch (period) {
            case "yearly":
                SkuDetails skuDetails = skuDetailsById.get("annual_v4_59.88");
                if (skuDetails != null) {
                    priceResponse = gson.fromJson(skuDetails.getOriginalJson(), PriceResponse.class);
                }
                break;
            case "monthly":
                SkuDetails skuDetailsMonthly = skuDetailsById.get("monthly_v5_9.99");
                if (skuDetailsMonthly != null) {
                    priceResponse = gson.fromJson(skuDetailsMonthly.getOriginalJson(), PriceResponse.class);
                }
                break;
        }


        return priceResponse != null ? priceResponse.getPrice() : "";
    }

    /**
     * Gson target for the "price" field of the SKU details JSON.
     */
    private class PriceResponse {
        @SerializedName("price")
        private String price;


        public String getPrice() {
            return price;
        }
    }

    @Override
    public BillingPrice getPriceDetails(String period) {
        SkuDetails skuDetails = null;
        switch (period) {
            case "yearly":
                skuDetails = skuDetailsById.get("annual_v4_59.88");

                break;
            case "monthly":
                skuDetails = skuDetailsById.get("monthly_v5_9.99");

                break;
        }
        // Micros become units through float division: 59,880,000 micros gives 59.88f, widened to
        // 59.880001068115234. The fallback uses that same double, with USD and an empty display
        // string, when details are missing or the period is unknown.
        return skuDetails != null
                ? new BillingPrice(skuDetails.getPriceCurrencyCode(), ((float) skuDetails.getPriceAmountMicros()) / 1000000.0F,
                skuDetails.getPrice()) :
                new BillingPrice("USD", 59.880001068115234, "");
    }

    @Override
    public String getSku() {
        // Refreshes the snapshot in the same way as getPurchaseToken.
        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        purchases.clear();
        if (result.getPurchasesList() != null) {
            purchases = new ArrayList<Purchase>(result.getPurchasesList());
        }
        // With several owned subscriptions the annual one wins, and if none is annual the method
        // falls through to selectedSku; with exactly one, its SKU is returned.
        if (purchases.size() > 1) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals("annual_v4_59.88")) {
                    return purchase.getSku();
                }
            }
        } else {
            for (Purchase purchase : purchases) {
                return purchase.getSku();
            }
        }

        // Reached when nothing is owned, or when several are owned and none is annual; before any
        // purchase this returns the default annual id.
        return selectedSku;
    }

    @Override
    public boolean isConnected() {
        return billingClient.isReady();
    }

    @Override
    public boolean isSubscriptionSupported() {
        boolean supported = billingClient.isReady()
                && billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;

        return supported;
    }

    @Override
    public boolean isPurchaseEnabled() {
        // Always true for this provider.
        return true;
    }

    /**
     * Gson target holding only the token from the purchase JSON; other fields are ignored.
     */
    private class PurchaseResponse {
        @SerializedName("purchaseToken")
        private String purchaseToken;


        public String getPurchaseToken() {
            return purchaseToken;
        }
    }


}
