/*
 * Robolectric tests of billing and the premium-features launch. They cover the savings label, the
 * web page used before billing is ready, the fallback price, the choice of SKU, the outcome of
 * each purchase answer, and when the launcher opens the premium-features screen. setUp gives
 * BillingClient a catalogue holding only the annual SKU and builds the activity; tearDown puts
 * back the empty catalogue, no purchases and flow answer 1, because BillingClient keeps them in
 * static state shared by every test.
 */
package com.server.auditor.ssh.client.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Purchase JSON for each SKU; the tokens m1 and a1 show which purchase was kept.
     */
    private static final String MONTHLY = "{\"productId\":\"monthly_v5_9.99\",\"purchaseToken\":\"m1\"}";
    private static final String ANNUAL = "{\"productId\":\"annual_v4_59.88\",\"purchaseToken\":\"a1\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = AppCacheStore.getInstance().getPreferences();
    private SshNavigationDrawerActivity activity;
    /**
     * Counts onBillingClosed calls on the listener set by connectedProvider.
     */
    private int closed;

    @Before
    public void setUp() throws Exception {
        // A fresh install, so building the activity here opens no premium-features screen, as
        // launch(29, -1) also shows.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        BillingClient.setCatalogue(Collections.singletonList(
                new SkuDetails("{\"productId\":\"annual_v4_59.88\",\"type\":\"subs\",\"price\":\"$59.88\","
                        + "\"price_amount_micros\":59880000,\"price_currency_code\":\"USD\"}")));
        activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BillingClient.setCatalogue(Collections.emptyList());
        BillingClient.setPurchases(Collections.emptyList());
        BillingClient.setFlowAnswer(1, null);
    }

    /**
     * Builds a provider whose listener counts closes, then idles the main looper so work the
     * provider queued there has run before it is used.
     */
    private GoogleBillingProvider connectedProvider() {
        GoogleBillingProvider provider = new GoogleBillingProvider(activity);
        provider.setListener(new BillingListener() {
            @Override
            public void onSubscriptionInfoLoaded() {
            }

            @Override
            public void onBillingClosed() {
                closed++;
            }
        });
        ShadowLooper.idleMainLooper();
        return provider;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savingsLabelAndWebPageWhileBillingNotReady() {
        SubscriptionHelper helper = new SubscriptionHelper(activity);
        // Twelve months at $9.99 come to $119.88; against $59.88 that saves $60.00, or 50.05%,
        // shown as 50.
        assertEquals("SAVE 50%", helper.formatSavingsLabel("$9.99", "$59.88"));
        // 10000 / 12000 saves 16.67%, truncated.
        assertEquals("SAVE 16%", helper.formatSavingsLabel("$10.00", "$100.00"));
        // An unparsable price leaves the number empty.
        assertEquals("SAVE %", helper.formatSavingsLabel("free", "$59.88"));

        // No provider has connected, so the purchase opens a web page with ACTION_VIEW instead.
        helper.startPurchase("yearly");
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor.example/subscription", web.getDataString());
    }

    @Test
    public void priceFallbackAndAnnualSkuPreferred() throws Exception {
        GoogleBillingProvider provider = new GoogleBillingProvider(activity);
        // Before the catalogue loads, the price is 59.88 held as a float and widened to double,
        // with empty display text.
        BillingPrice fallback = new BillingPrice("USD", 59.880001068115234, "");
        assertEquals(fallback, provider.getPriceDetails("yearly"));
        // Once the looper idles, the catalogue's "$59.88" fills the display text.
        ShadowLooper.idleMainLooper();
        assertEquals(new BillingPrice("USD", 59.880001068115234, "$59.88"), provider.getPriceDetails("yearly"));
        // Monthly is not in this catalogue.
        assertEquals(fallback, provider.getPriceDetails("monthly"));

        // With no purchases the annual SKU is chosen. A lone monthly purchase wins. With both
        // owned, annual is preferred.
        assertEquals("annual_v4_59.88", provider.getSku());
        BillingClient.setPurchases(Collections.singletonList(new Purchase(MONTHLY)));
        assertEquals("monthly_v5_9.99", provider.getSku());
        BillingClient.setPurchases(Arrays.asList(new Purchase(MONTHLY), new Purchase(ANNUAL)));
        assertEquals("annual_v4_59.88", provider.getSku());
    }

    @Test
    public void purchaseAnswersCancelledPaidAndOwned() throws Exception {
        GoogleBillingProvider provider = connectedProvider();
        // 1: the store's default answer; nothing is kept or opened.
        provider.purchase("yearly");
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
        assertNull(preferences.getString("sa_pro_purchase_tooken", null));

        // 0 while logged out: the purchase is kept for the account, thanks shown, paywall closed.
        BillingClient.setFlowAnswer(0, new Purchase(ANNUAL));
        provider.purchase("yearly");
        ShadowLooper.idleMainLooper();
        assertEquals("a1", preferences.getString("sa_pro_purchase_tooken", null));
        assertEquals(ThanksForSubscribing.class.getName(), nextStarted().getComponent().getClassName());
        // A completed purchase is also reported through the activity's BillingStateViewModel.
        assertEquals(Boolean.TRUE, ViewModelProviders.of(activity).get(BillingStateViewModel.class)
                .getPurchaseCompleted().getValue());
        assertEquals(1, closed);

        // 7: the owned purchase is kept and registration opens.
        preferences.edit().clear().commit();
        provider.purchase("yearly");
        ShadowLooper.idleMainLooper();
        assertEquals("a1", preferences.getString("sa_pro_purchase_tooken", null));
        assertEquals("annual_v4_59.88", preferences.getString("sa_pro_subscription_sku", null));
        Intent registration = nextStarted();
        assertEquals(LoginActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("sa_action_registration", registration.getAction());
        assertEquals(2, closed);
    }

    @Test
    public void launcherShowsPremiumFeaturesOncePer30DaysAfter30DaysLoggedOut() {
        String premium = TermiusPremiumFeaturesListActivity.class.getName();
        assertNull(launch(29, -1));
        assertEquals(premium, launch(31, -1));
        assertNull(launch(31, -1));
        assertNull(launch(31, 10));
        assertEquals(premium, launch(31, 31));
        AppSession.getInstance().setAuthorized(true).persist();
        assertNull(launch(31, 31));
    }

    /** The screen the launcher opens as it starts, or null; -1 keeps the date last shown. */
    private String launch(int installedDaysAgo, int shownDaysAgo) {
        // One day is 86,400,000 ms. 31 days come to 2,678,400,000, which exceeds int's maximum of
        // 2,147,483,647, so the value is a long and the products are long too.
        long day = 24L * 60 * 60 * 1000;
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - installedDaysAgo * day;
        if (shownDaysAgo >= 0) {
            preferences.edit().putLong("date_shown_purchase_screen", System.currentTimeMillis() - shownDaysAgo * day).commit();
        }
        // A new activity is built on each call, and only the first activity it started is
        // reported.
        Intent started = shadowOf(Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get())
                .getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }
}
