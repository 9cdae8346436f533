/*
 * Drives subscription purchases for one activity through a BillingProvider created by
 * BillingProviderFactory. A purchase request first checks for an owned purchase: if a token and
 * SKU exist they are saved or sent to registration, otherwise an internet check comes before the
 * provider's purchase flow. When billing is unavailable, a subscription web page opens instead. It
 * also formats prices and a savings label. Once registered on the event bus, it resumes pending
 * purchases on an Amazon token and shows a toast when a subscription could not be restored.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.PurchaseDialogHelper;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import kotlin.Unit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

public class SubscriptionHelper {


    private BillingProvider billingProvider;
    private Activity activity;

    public SubscriptionHelper(Activity activity) {
        billingProvider = BillingProviderFactory.create(activity);
        this.activity = activity;
    }

    /**
     * Callback for PurchaseDialogHelper's internet check; it is declared to return Unit to fit the
     * Kotlin function type, and it returns null.
     */
    private Unit onMonthlyConnectionChecked(Boolean isConnected) {
        if (isConnected) {
            billingProvider.purchase("monthly");
        } else {
            showToast(activity.getString(R.string.toast_internet_available));
        }
        return null;
    }

    private Unit onYearlyConnectionChecked(Boolean isConnected) {
        if (isConnected) {
            billingProvider.purchase("yearly");
        } else {
            showToast(activity.getString(R.string.toast_internet_available));
        }
        return null;
    }

    public interface SubscriptionListener {
        @Subscribe
        void onSubscriptionUpdated(SubscriptionRestoredEvent event);


    }

    /**
     * Logged-in users get the subscription updated at once; others have the purchase recorded and
     * are sent to registration.
     */
    private void saveSubscriptionOrRegister(String purchaseToken, String sku) {
        if (AppSession.getInstance().isLoggedIn()) {
            AppCacheStore.getInstance().getSubscriptionUpdater().updateSubscription(activity, purchaseToken, sku);
        } else {
            // Sets the shared view model flag so observers know the purchase finished.
            if (activity instanceof FragmentActivity) {
                ViewModelProviders.of((FragmentActivity) activity)
                        .get(BillingStateViewModel.class)
                        .getPurchaseCompleted()
                        .setValue(Boolean.valueOf(true));
            }
            // Keep the purchase so it can be attached to the account after registration
            AppCacheStore.getInstance().getPreferences().edit().putString("sa_pro_purchase_tooken", purchaseToken).putString("sa_pro_subscription_sku", sku).apply();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setAction("sa_action_registration");

            activity.startActivity(intent);
        }
    }

    private void checkConnectionForPeriod(String period) {
        // Periods other than "yearly" and "monthly" are ignored.
        switch (period) {
            case "yearly":
                checkYearlyInternet();
                break;
            case "monthly":
                checkMonthlyInternet();
                break;
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both provider conditions must hold; for GoogleBillingProvider isPurchaseEnabled is always
     * true, so there this reduces to subscription support.
     */
    private boolean isBillingReady() {
        return billingProvider.isPurchaseEnabled() &&
                billingProvider.isSubscriptionSupported();
    }

    private void completePendingPurchase() {
        // Each getPurchaseToken or getSku call goes back to the provider, so the token checked
        // here is fetched again before saving.
        if (billingProvider.isConnected() && !TextUtils.isEmpty(billingProvider.getPurchaseToken())
                && !TextUtils.isEmpty(billingProvider.getSku())) {
            saveSubscriptionOrRegister(billingProvider.getPurchaseToken(), billingProvider.getSku());
        } else if (billingProvider.isConnected() &&
                TextUtils.isEmpty(billingProvider.getPurchaseToken())) {
            // When connected with no owned purchase, a new yearly purchase starts after the
            // internet check; when disconnected, nothing happens.
            checkConnectionForPeriod("yearly");
        }
    }

    private void checkYearlyInternet() {
        PurchaseDialogHelper.checkInternetConnection(activity, isConnected -> onYearlyConnectionChecked(isConnected));
    }

    private void checkMonthlyInternet() {
        PurchaseDialogHelper.checkInternetConnection(activity, isConnected -> onMonthlyConnectionChecked(isConnected));
    }

    // Percentage saved by the yearly price compared to twelve monthly payments
    public String formatSavingsLabel(String monthlyPrice, String yearlyPrice) {
        String savePrefix = "SAVE ";
        String percentSign = "%";
        // Stripping non-digits drops symbols and the decimal point, so both strings must carry the
        // same number of fraction digits for the ratio to hold.
        monthlyPrice = monthlyPrice.replaceAll("\\D+", "");
        yearlyPrice = yearlyPrice.replaceAll("\\D+", "");
        if (TextUtils.isEmpty(monthlyPrice) || TextUtils.isEmpty(yearlyPrice)) {
            // If either price has no digits, for example before prices load, the label is "SAVE %"
            // with no number.
            return savePrefix + percentSign;
        } else {
            Double monthlyPriceDouble = Double.valueOf(monthlyPrice);

            // Example: "$9.99" and "$59.88" become 999 and 5988; 5988 / 11988 ≈ 0.4995, and 100 −
            // 49.95 = 50.05, which intValue truncates to give "SAVE 50%".
            Double yearlyToMonthlyRatio = Double.valueOf(yearlyPrice) / (monthlyPriceDouble * 12);
            Integer savedPercent = Double.valueOf(100 - yearlyToMonthlyRatio * 100).intValue();
            return savePrefix + savedPercent + percentSign;
        }

    }

    public void onSubscribeClick() {
        // When billing is ready but nothing is owned, this does nothing; otherwise a pending
        // purchase is completed.
        if (isBillingReady()) {
            if (!TextUtils.isEmpty(billingProvider.getPurchaseToken()) && !TextUtils.isEmpty(
                    billingProvider.getSku())) {
                completePendingPurchase();
            }
        } else {
            // Without billing support, the subscription web page opens in a browser instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/subscription"));
            activity.startActivity(intent);
        }
    }


    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        billingProvider.handleActivityResult(requestCode, resultCode, data);
    }

    public void addSubscriptionListener(SubscriptionListener listener) {
        // The helper registers itself too, so that its @Subscribe methods receive events;
        // removeSubscriptionListener undoes both registrations.
        EventBus.getInstance().register(listener);
        EventBus.getInstance().register(this);
    }

    public void setBillingListener(BillingListener listener) {
        billingProvider.setListener(listener);
    }

    public void startPurchase(String period) {
        // Only the analytics report depends on the period here; unknown periods are not reported.
        switch (period) {
            case "yearly":
                AnalyticsTracker.getInstance().reportPurchasePeriod(AvoAnalytics.PurchasePeriod.YEARLY);

                break;
            case "monthly":
                AnalyticsTracker.getInstance().reportPurchasePeriod(AvoAnalytics.PurchasePeriod.MONTHLY);
                break;
        }
        if (isBillingReady()) {
            // An already owned purchase takes precedence over starting a new one for the requested
            // period.
            if (!TextUtils.isEmpty(billingProvider.getPurchaseToken()) && !TextUtils.isEmpty(
                    billingProvider.getSku())) {
                completePendingPurchase();
            } else {
                checkConnectionForPeriod(period);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/subscription"));
            activity.startActivity(intent);
        }
    }

    public String getSku() {
        return billingProvider.getSku();
    }

    public String getPrice(String period) {
        return billingProvider.getPrice(period);
    }

    public void removeSubscriptionListener(SubscriptionListener listener) {
        EventBus.getInstance().unregister(listener);
        EventBus.getInstance().unregister(this);
    }


    public BillingPrice getPriceDetails(String period) {
        return billingProvider.getPriceDetails(period);
    }

    public String getPurchaseToken() {
        return billingProvider.getPurchaseToken();
    }

    // Locale currency symbol followed by the amount formatted without a symbol of its own
    public String formatPrice(String period) {
        BillingPrice price = getPriceDetails(period);
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        Currency currency = Currency.getInstance(price.getCurrencyCode());
        // On Android N and later, the symbol follows the locale used for formatting.
        String currencySymbol = currency.getSymbol(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.FORMAT) : Locale.getDefault());
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        DecimalFormat dcf = (DecimalFormat) format;
        // getDecimalFormatSymbols returns a copy, so the blanked symbol only takes effect after
        // setDecimalFormatSymbols.
        DecimalFormatSymbols dfs = dcf.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        dcf.setDecimalFormatSymbols(dfs);

        // Example: USD 59.88 in a US locale yields "$" plus "59.88", and the trim removes any
        // space left where the formatter's own symbol was.
        return currencySymbol + dcf.format(price.getPrice()).trim();
    }

    public void refreshProvider() {
        billingProvider.refresh();
    }

    public boolean isProviderConnected() {
        // The null check guards only the field, which the constructor sets.
        return billingProvider != null && billingProvider.isConnected();
    }

    public void resumePendingPurchase() {
        // Serializes concurrent resumes on this helper instance.
        synchronized (this) {
            String purchaseToken = billingProvider.getPurchaseToken();
            String sku = billingProvider.getSku();
            // Token and SKU are checked here and again inside completePendingPurchase, which also
            // requires a connected provider.
            if (!TextUtils.isEmpty(purchaseToken) &&
                    !TextUtils.isEmpty(sku) && isBillingReady()) {
                completePendingPurchase();
            }
        }
    }

    @Subscribe
    public void onAmazonTokenUpdate(AmazonTokenEvents.AmazonToken event) {
        // An empty Amazon token does not resume anything.
        if (!TextUtils.isEmpty(event.getToken())) {
            resumePendingPurchase();
        }
    }

    @Subscribe
    public void onSubscriptionNotUpdated(SubscriptionNotRestoredEvent event) {
        // Shown for SubscriptionNotRestoredEvent, which GoogleBillingProvider posts when the store
        // reports the item as already owned.
        Toast.makeText(activity, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
    }


}
