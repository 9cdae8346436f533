package com.server.auditor.ssh.client.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a store purchase to the sync server for the logged-in account. The answer is posted on
 * the event bus on the main thread: SubscriptionRestoredEvent once the server has it (the purchase
 * kept from a logged-out purchase is then dropped), SubscriptionNotRestoredEvent otherwise.
 */
public class SubscriptionUpdater {

    public void updateSubscription(Context context, String purchaseToken, String sku) {
        updateSubscription(context, purchaseToken, sku, null);
    }

    /**
     * The trial duration, in seconds, goes with the purchase when the caller knows it.
     */
    public void updateSubscription(Context context, String purchaseToken, String sku, Integer trialSeconds) {
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("purchase_token", purchaseToken);
        purchase.put("sku", sku);
        purchase.put("trial_duration", trialSeconds);
        RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(AppSession.getInstance().getApiKey())
                .postSubscription(purchase).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            AppCacheStore.getInstance().getPreferences().edit()
                                    .remove("sa_pro_purchase_tooken").remove("sa_pro_subscription_sku").apply();
                            post(new SubscriptionRestoredEvent());
                        } else {
                            post(new SubscriptionNotRestoredEvent("Error code " + response.code()));
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        post(new SubscriptionNotRestoredEvent(t.getMessage()));
                    }
                });
    }

    private void post(Object event) {
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getInstance().post(event));
    }
}
