/*
 * Drives the subscription paywall end to end under Robolectric against a local sync server stub,
 * with a fixed billing catalogue of one monthly and one annual plan. Each test opens the paywall
 * the way the navigation launcher does, through openPaywall, then clicks its buttons and checks
 * which panel, prices, toasts and results appear. The login state decides the panel: logged out
 * shows account creation, logged in shows the plans. Restore and purchase upload go through the
 * stub server, and answers that arrive later are awaited with waitFor, which keeps idling the main
 * looper.
 */
package com.server.auditor.ssh.client.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.SyncServiceRunner;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.crypto.PasswordHasher;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.stubs.SyncServerStub;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    /**
     * Robolectric's application context, shared by every test for preferences, strings and system
     * services.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SyncServerStub server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, and its base URL is saved under the preference key
        // RetrofitHelper defines for the server URL, so the registration, login and restore calls
        // in the test reach this server.
        server = SyncServerStub.start();
        AppCacheStore.getInstance().getPreferences().edit()
                .putString(RetrofitHelper.SERVER_URL_KEY, server.getBaseUrl()).commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // Paywall prices come from this catalogue. price_amount_micros counts millionths of the
        // currency, so 9990000 is 9.99 and 59880000 is 59.88, matching the price strings the tests
        // expect on screen.
        BillingClient.setCatalogue(Arrays.asList(
                new SkuDetails("{\"productId\":\"monthly_v5_9.99\",\"type\":\"subs\",\"price\":\"$9.99\","
                        + "\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\"}"),
                new SkuDetails("{\"productId\":\"annual_v4_59.88\",\"type\":\"subs\",\"price\":\"$59.88\","
                        + "\"price_amount_micros\":59880000,\"price_currency_code\":\"USD\"}")));
    }

    @After
    public void tearDown() {
        server.stop();
        // The catalogue and the owned purchases are set through static calls, so both are emptied
        // to keep one test's products and purchases out of the next.
        BillingClient.setCatalogue(Collections.emptyList());
        BillingClient.setPurchases(Collections.emptyList());
    }

    /** The launcher opens the paywall for a feature code, as the proxy row does. */
    private OnboardingActivity openPaywall(int code) {
        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        // Robolectric does not actually launch the started activity, so the intent the launcher
        // sent is captured and the paywall is built from it by hand.
        OnboardingActivity.start(launcher, code);
        IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        // Robolectric records a start-for-result both in its for-result queue and in the plain
        // started queue, so the same intent is removed from the plain queue as well.
        shadowOf(launcher).getNextStartedActivity();
        OnboardingActivity paywall = Robolectric.buildActivity(OnboardingActivity.class, started.intent).setup().get();
        // Runs work posted to the main looper during setup before the caller inspects the screen.
        ShadowLooper.idleMainLooper();
        return paywall;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main looper
     * each round so results posted from other threads get delivered; it returns the last check, so
     * false means the condition never held in time.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return done.getAsBoolean();
    }

    @Test
    public void featureByCodeAndPanelByLoginState() throws Exception {
        // Code 100 selects the Snippets feature; with no one logged in, the account-creation panel
        // is shown and the plan panel hidden.
        OnboardingActivity paywall = openPaywall(100);
        assertEquals("Snippets", text(paywall, R.id.onboarding_title));
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.dark_create_account_layout).getVisibility());
        assertEquals(View.GONE, paywall.findViewById(R.id.dark_subscribe_layout).getVisibility());

        paywall.findViewById(R.id.create_account_button).performClick();
        IntentForResult registration = shadowOf(paywall).getNextStartedActivityForResult();
        // The registration request carries the paywall's feature code under future_type, so the
        // 100 opened here is passed on.
        assertEquals("sa_action_registration_for_trial", registration.intent.getAction());
        assertEquals(100, registration.intent.getIntExtra("future_type", 0));
        // Registration's OK records the trial gift and closes the paywall.
        shadowOf(paywall).receiveResult(registration.intent, Activity.RESULT_OK, null);
        // The flag is read with a default of false, so true can only come from the OK result just
        // delivered.
        assertTrue(AppCacheStore.getInstance().getPreferences().getBoolean("key_3.0.0v_trial_gifted", false));
        assertTrue(paywall.isFinishing());

        // A code with no feature of its own, 999 here, falls back to the full-set title.
        assertEquals(context.getString(R.string.onboarding_dark_full_set_title),
                text(openPaywall(999), R.id.onboarding_title));

        // A stored login on a new process: the launcher fetches the profile, then the paywall offers the plans.
        String hash = PasswordHasher.hash("pw");
        RetrofitHelper.getRegularSyncRestInterface().postUser(new User("ann@example.com", hash, hash)).execute();
        AppSession.getInstance().setApiKey(RetrofitHelper.getRegularSyncRestInterface()
                .login(new UserLoginModel("ann@example.com", hash)).execute().body()).setAuthorized(true).persist();
        // Clearing the in-memory login and sync state leaves only what persist() wrote, as on a
        // fresh process; the launcher then has to restore the login from storage, and the sync
        // service intents it started are run so the profile fetch completes before the paywall
        // opens.
        AppSession.getInstance().getLoginState().setValue(null);
        AppSession.getInstance().getSyncState().setValue(null);
        Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        SyncServiceRunner.runStartedIntents();
        paywall = openPaywall(108);
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.dark_subscribe_layout).getVisibility());
        assertEquals("$9.99", text(paywall, R.id.monthly_price_value_title));
        assertEquals("$59.88", text(paywall, R.id.yearly_price_value_title));
        // Twelve monthly payments of 9.99 come to 119.88, and 59.88 is about half of that, which
        // is the saving the label shows.
        assertEquals("SAVE 50%", text(paywall, R.id.save_title));
    }

    @Test
    public void planClicksAndRestoreThroughTheServer() throws Exception {
        String hash = PasswordHasher.hash("pw");
        RetrofitHelper.getRegularSyncRestInterface().postUser(new User("eve@example.com", hash, hash)).execute();
        ApiKey apiKey = RetrofitHelper.getRegularSyncRestInterface()
                .login(new UserLoginModel("eve@example.com", hash)).execute().body();
        // The account's real key is held back while a key with the value stale is persisted as the
        // session's key, so the first restore below is refused.
        AppSession.getInstance().setApiKey(new ApiKey("eve@example.com", "stale")).setAuthorized(true).persist();
        OnboardingActivity paywall = openPaywall(105);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the monthly click ends in the connectivity toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        paywall.findViewById(R.id.monthly_subscription_button).performClick();
        assertEquals(context.getString(R.string.toast_internet_available), ShadowToast.getTextOfLatestToast());

        // An owned purchase swaps the plans for the restore button.
        BillingClient.setPurchases(Collections.singletonList(
                new Purchase("{\"productId\":\"annual_v4_59.88\",\"purchaseToken\":\"t1\"}")));
        paywall.findViewById(R.id.yearly_subscription_button).performClick();
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.restore_subscription_button).getVisibility());
        // INVISIBLE rather than GONE, so the plan button keeps its place in the layout while the
        // restore button shows.
        assertEquals(View.INVISIBLE, paywall.findViewById(R.id.yearly_subscription_button).getVisibility());

        // The server refuses a key it doesn't know; with the account's key the screen closes with OK.
        paywall.findViewById(R.id.restore_subscription_button).performClick();
        String refused = context.getString(R.string.error_restore_subscription);
        // Restore answers asynchronously, so the toast is polled for instead of checked once.
        assertTrue(waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        // A refused restore leaves the paywall open for another try.
        assertFalse(paywall.isFinishing());
        // Persisting the real key lets the second restore succeed.
        AppSession.getInstance().setApiKey(apiKey).persist();
        paywall.findViewById(R.id.restore_subscription_button).performClick();
        assertTrue(waitFor(paywall::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).getResultCode());
    }

    @Test
    public void purchaseKeptWhileLoggedOutIsSentOnceRegisteredAndLoggedIn() throws Exception {
        SharedPreferences preferences = AppCacheStore.getInstance().getPreferences();
        // Token and SKU are saved as a purchase made while logged out would leave them; the key
        // names are used exactly as the app stores them.
        preferences.edit().putString("sa_pro_purchase_tooken", "a1")
                .putString("sa_pro_subscription_sku", "annual_v4_59.88").commit();
        LoginActivity registration = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).setAction("sa_action_registration")).setup().get();
        ((EditText) registration.findViewById(R.id.login_email)).setText("fay@example.com");
        ((EditText) registration.findViewById(R.id.login_password)).setText("pw");
        registration.findViewById(R.id.login_submit).performClick();
        // Runs the sync service's intents as they come; the purchase is dropped once the server has it.
        assertTrue(waitFor(() -> {
            // Each poll runs whatever the sync service has been asked to do so far, so
            // registration, login and the purchase upload can follow one another across rounds.
            SyncServiceRunner.runStartedIntents();
            return !preferences.contains("sa_pro_purchase_tooken");
        }));
        // The purchase upload only happens for a logged-in user, so the session must still be
        // logged in afterwards.
        assertTrue(AppSession.getInstance().isLoggedIn());
    }
}
