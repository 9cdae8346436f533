// Stand-in for the Google Play Billing Library's BillingClient (the library version the app is
// written for is not served, and no store runs here). It connects at once and supports
// subscriptions. The store's side is static: it knows only the products a run or test gives it
// with setCatalogue, holds no purchase, and a purchase flow answers USER_CANCELED, unless a test's
// own call sets owned purchases (setPurchases) or the flow's answer (setFlowAnswer).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int FEATURE_NOT_SUPPORTED = -2;

    private static final List<SkuDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static int flowResponseCode = USER_CANCELED;
    private static Purchase flowPurchase;

    /**
     * Products the store offers from now on.
     */
    public static synchronized void setCatalogue(List<SkuDetails> products) {
        catalogue.clear();
        catalogue.addAll(products);
    }

    /**
     * Purchases the store holds for the user from now on.
     */
    public static synchronized void setPurchases(List<Purchase> purchases) {
        ownedPurchases.clear();
        ownedPurchases.addAll(purchases);
    }

    /**
     * How the next purchase flows answer. With OK and a purchase, the store then holds that purchase.
     */
    public static synchronized void setFlowAnswer(int responseCode, @Nullable Purchase purchase) {
        flowResponseCode = responseCode;
        flowPurchase = purchase;
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Like the library, answers on the main thread after the call returns.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult("subscriptions".equals(feature) ? OK : FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : catalogue) {
                if (params.getSkusList().contains(details.getSku())
                        && details.getType().equals(params.getSkuType())) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(OK), found));
    }

    /**
     * The flow's answer reaches the PurchasesUpdatedListener. An owned product answers
     * ITEM_ALREADY_OWNED and a product missing from the catalogue ITEM_UNAVAILABLE.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            SkuDetails details = params.getSkuDetails();
            if (details == null || typeOf(details.getSku()) == null) {
                code = ITEM_UNAVAILABLE;
                purchases = null;
            } else if (isOwned(details.getSku())) {
                code = ITEM_ALREADY_OWNED;
                purchases = null;
            } else {
                code = flowResponseCode;
                purchases = code == OK && flowPurchase != null
                        ? Collections.singletonList(flowPurchase) : null;
                if (purchases != null) {
                    ownedPurchases.add(flowPurchase);
                }
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code), purchases));
        return new BillingResult(code);
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalogue) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return null;
    }

    private static boolean isOwned(String sku) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
