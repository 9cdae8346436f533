/*
 * Shows a dark-themed paywall screen for a locked feature and chooses between a create-account
 * panel and a subscription panel. The static requestCode set by start selects the feature title,
 * description and image that bindFeatureContent shows, and it is also forwarded to the login
 * screen. onCreate binds the views, then checkSubscription picks a panel, then initBilling creates
 * the SubscriptionHelper whose price callback fills in the plan buttons; onStart and onStop
 * register and remove the activity as a subscription listener. Results from the login screen
 * (request 3) may lead on to TrialLoginActivity (request 4), and a subscription update or a closed
 * billing flow finishes the activity.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.button.MaterialButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.billing.BillingListener;
import com.server.auditor.ssh.client.billing.SubscriptionHelper;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.DateUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.text.ParseException;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;

public class OnboardingActivity extends SshBaseFragmentActivity implements
        SubscriptionHelper.SubscriptionListener, BillingListener {

    /**
     * Static so that start can set it before the activity exists. It outlives each instance, so a
     * later start overwrites it for whichever instance reads it next. bindFeatureContent and both
     * login intents read it.
     */
    public static int requestCode;
    /**
     * Created in initBilling during onCreate. onStart and onStop dereference it without a null
     * check, so it must be set before the activity starts.
     */
    private SubscriptionHelper billingManager;
    private LinearLayout monthlyButton;
    private LinearLayout yearlyButton;
    private TextView monthlyPrice;
    private TextView yearlyPrice;
    private MaterialButton restoreButton;
    private TextView saveTitle;
    private ConstraintLayout subscribeLayout;
    private ConstraintLayout createAccountLayout;
    private FrameLayout featureInfoContainer;
    /**
     * Fallback period for unrecognised product ids; restorePurchases treats this value as the
     * signal to call onSubscribeClick instead of startPurchase.
     */
    private String defaultPeriod = "old";

    public static void start(@NonNull final Activity activity, int requestCode) {
        start(activity, null, requestCode);
    }

    public static void start(
            @NonNull final Activity activity,
            @Nullable String action,
            int requestCode) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        // A null or empty action leaves the intent without one.
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }

        // Stored before launching so that the new instance's bindFeatureContent sees this code;
        // for example, 100 shows the snippets content.
        OnboardingActivity.requestCode = requestCode;

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Maps a store product id to the period key that SubscriptionHelper uses. "monthly_v5_9.99"
     * gives "monthly", either annual id gives "yearly", and any other id falls back to
     * defaultPeriod.
     */
    private String productIdToPeriod(String productId) {
        switch (productId) {
            case "monthly_v5_9.99":
                return "monthly";
            case "annual_v4_59.88":
            case "termius_annual_59.88":
                return "yearly";
            default:
                return defaultPeriod;
        }
    }

    /**
     * Both buttons act only while billing is connected. With no purchase token and a loaded price
     * it starts the purchase for that button's period. With an existing token it reports that the
     * subscription is already purchased and swaps the plan buttons for the restore button. With
     * neither, the click does nothing.
     */
    private void onSubscriptionClick(View v) {
        switch (v.getId()) {
            case R.id.monthly_subscription_button:
                if (billingManager != null && billingManager.isProviderConnected()) {
                    if (TextUtils.isEmpty(billingManager.getPurchaseToken())
                            && !TextUtils.isEmpty(billingManager.getPrice("monthly"))) {
                        billingManager.startPurchase("monthly");
                    } else if (!TextUtils.isEmpty(billingManager.getPurchaseToken())) {
                        Snackbar.make(subscribeLayout, R.string.subscription_purchased_already, Snackbar.LENGTH_LONG).show();
                        showRestoreButton();
                    }
                }
                break;
            case R.id.yearly_subscription_button:
                if (billingManager != null && billingManager.isProviderConnected()) {
                    if (TextUtils.isEmpty(billingManager.getPurchaseToken())
                            && !TextUtils.isEmpty(billingManager.getPrice("monthly"))) {
                        billingManager.startPurchase("yearly");
                    } else if (!TextUtils.isEmpty(billingManager.getPurchaseToken())) {
                        Snackbar.make(subscribeLayout, R.string.subscription_purchased_already, Snackbar.LENGTH_LONG).show();
                        showRestoreButton();
                    }
                }
                break;
        }
    }

    /**
     * Opens trial registration and passes the feature code as future_type; the result returns to
     * onActivityResult under request code 3.
     */
    private void onCreateAccountTrialClick(View v) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.setAction("sa_action_registration_for_trial");
        loginIntent.putExtra("future_type", requestCode);
        startActivityForResult(loginIntent, 3);
    }

    /**
     * Signed-out users always get the create-account panel. Signed-in users are routed only once
     * both the login state and sync state values are non-null; until then neither panel is changed
     * here. The stored SA_SUB_VALID string is both compared with the user id and parsed as a date.
     * A parse failure leaves the date at 0, which is never in the future, so showSubscribe is
     * chosen.
     */
    private void checkSubscription() {
        Boolean loginState = (Boolean) AppSession.getInstance().getLoginState().getValue();
        Boolean syncState = (Boolean) AppSession.getInstance().getSyncState().getValue();

        if (AppSession.getInstance().isLoggedIn()) {
            if (loginState != null && syncState != null) {
                String currentUserId = AppSession.getInstance().getUserId();
                String gracePeriodUserId = AppCacheStore.getInstance().getPreferences().getString("SA_SUB_VALID", "");
                boolean isSubscriptionGracePeriod = currentUserId.equals(gracePeriodUserId);
                long validSubscriptionDate = 0;
                try {
                    validSubscriptionDate = DateUtils.parse(gracePeriodUserId);
                } catch (ParseException e) {
                    //do nothing
                }

                // Create-account is chosen only when the parsed date is not yet past and the
                // stored value differs from the current user id.
                if (validSubscriptionDate >= new Date().getTime() && !isSubscriptionGracePeriod) {
                    showCreateAccount();
                } else {
                    showSubscribe();
                }
            }
        } else {
            showCreateAccount();
        }
    }

    /**
     * Bound to the create-account button by setupFeatureViews. It launches the same registration
     * as onCreateAccountTrialClick, but also returns RESULT_OK to the caller and closes this
     * screen at once.
     */
    private void onCreateAccountAndExit(View v) {
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.setAction("sa_action_registration_for_trial");
        loginIntent.putExtra("future_type", requestCode);
        startActivityForResult(loginIntent, 3);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * If the provider is already connected, the prices are filled in immediately instead of
     * waiting for the listener callback.
     */
    private void initBilling() {
        billingManager = new SubscriptionHelper(this);
        billingManager.setBillingListener(this);

        if (billingManager.isProviderConnected()) {
            onSubscriptionInfoLoaded();
        }
    }

    private static void openTrialExpired(View v) {
        TermiusTrialExpiredActivity.Companion.start(v.getContext(), false);
    }

    /**
     * Hides both plan buttons and the savings label while keeping their space (INVISIBLE), so the
     * restore button appears within the same layout.
     */
    private void showRestoreButton() {
        monthlyButton.setVisibility(View.INVISIBLE);
        yearlyButton.setVisibility(View.INVISIBLE);
        saveTitle.setVisibility(View.INVISIBLE);
        restoreButton.setVisibility(View.VISIBLE);

        restoreButton.setOnClickListener(this::onRestoreClick);
    }

    private static void openPremiumFeatures(View v) {
        TermiusPremiumFeaturesListActivity.start(v.getContext(), false);
    }

    /**
     * Re-runs the stored purchase when there is a token and a sku. For example,
     * "termius_annual_59.88" maps to "yearly" and calls startPurchase("yearly"), while an
     * unrecognised sku maps to defaultPeriod and calls onSubscribeClick. Without a token or sku a
     * snackbar reports that no subscription was found; nothing happens when billing is not
     * connected.
     */
    private void restorePurchases() {
        if (billingManager != null && billingManager.isProviderConnected()) {
            String purchaseToken = billingManager.getPurchaseToken();
            String sku = billingManager.getSku();
            String period = productIdToPeriod(sku);

            if (!TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(sku) && period != null) {
                if (period.equals(defaultPeriod)) {
                    billingManager.onSubscribeClick();
                } else {
                    billingManager.startPurchase(period);
                }
            } else {
                Snackbar.make(subscribeLayout, R.string.no_subscription_found_snackbar, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void onRestoreClick(View v) {
        restorePurchases();
    }

    /**
     * Fills the inflated feature item according to the static requestCode. A code not listed below
     * leaves the layout's own text and image.
     */
    private void bindFeatureContent() {
        TextView title = findViewById(R.id.onboarding_title);
        TextView description = findViewById(R.id.onboarding_description);
        SimpleDraweeView image = findViewById(R.id.onboarding_image);

        switch (requestCode) {
            case 100:
                title.setText(getString(R.string.onboarding_dark_snippets_title));
                description.setText(getString(R.string.onboarding_snippets_description));
                image.setActualImageResource(R.drawable.snippets);
                break;
            case 103:
                title.setText(getString(R.string.onboarding_dark_proxies_title));
                description.setText(getString(R.string.onboarding_dark_proxies_description));
                image.setActualImageResource(R.drawable.proxies);
                break;
            case 102:
                title.setText(getString(R.string.onboarding_dark_host_chaining_title));
                description.setText(getString(R.string.onboarding_dark_host_chaining_description));
                image.setActualImageResource(R.drawable.host_chaining);
                break;
            case 101:
                title.setText(getString(R.string.onboarding_dark_agent_forwarding_title));
                description.setText(getString(R.string.onboarding_dark_agent_forwarding_description));
                image.setActualImageResource(R.drawable.agent_forwarding);
                break;
            case 105:
                title.setText(getString(R.string.onboarding_dark_sync_title));
                description.setText(getString(R.string.onboarding_dark_sync_description));
                image.setActualImageResource(R.drawable.sync);
                break;
            case 108:
                title.setText(getString(R.string.onboarding_dark_aws_title));
                description.setText(getString(R.string.onboarding_dark_aws_description));
                image.setActualImageResource(R.drawable.import_data);
                break;
            case 107:
                title.setText(getString(R.string.onboarding_dark_environment_variables_title));
                description.setText(getString(R.string.onboarding_dark_environment_variables_description));
                image.setActualImageResource(R.drawable.variables);
                break;
            case 112:
                title.setText(getString(R.string.onboarding_dark_pattern_lock_title));
                description.setText(getString(R.string.onboarding_dark_pattern_lock_description));
                image.setActualImageResource(R.drawable.pattern_lock);
                break;
            case 106:
                title.setText(getString(R.string.onboarding_dark_fingerprint_unlock_title));
                description.setText(getString(R.string.onboarding_dark_fingerprint_unlock_description));
                image.setActualImageResource(R.drawable.fingerprint_unlock);
                break;
            case 118:
                title.setText(getString(R.string.onboarding_dark_fingerprint_gestures_title));
                description.setText(getString(R.string.onboarding_dark_fingerprint_gestures_description));
                image.setActualImageResource(R.drawable.fingerprint_gestures);
                break;
            case 111:
                title.setText(getString(R.string.onboarding_dark_full_set_title));
                description.setText(getString(R.string.onboarding_dark_full_set_description));
                image.setActualImageResource(R.drawable.terminal_tools);
                break;
        }
    }

    /**
     * Locks the screen to portrait only on configurations where the portrait_only resource is
     * true.
     */
    private void lockPortraitOrientation() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The feature item must be inflated into the container before bindFeatureContent runs, because
     * that method looks up the item's title, description and image views.
     */
    private void setupFeatureViews() {
        featureInfoContainer = findViewById(R.id.onboarding_feature_info);
        featureInfoContainer.addView(LayoutInflater.from(this)
                .inflate(R.layout.onboarding_dark_fragment_feature_item, null, false));
        bindFeatureContent();

        RelativeLayout fullFeatures = findViewById(R.id.full_features_layout);
        // The full-features row opens the premium feature list when subscriptions are allowed, and
        // otherwise the trial-expired screen.
        if (AppSession.getInstance().isTermiusSubscriptionAllowed()) {
            fullFeatures.setOnClickListener(OnboardingActivity::openPremiumFeatures);
        } else {
            fullFeatures.setOnClickListener(OnboardingActivity::openTrialExpired);
        }

        Button cancelCreateButton = findViewById(R.id.create_account_button);
        // checkSubscription replaces this listener with onCreateAccountTrialClick whenever it
        // calls showCreateAccount. The exit variant therefore stays bound only when the subscribe
        // panel is shown or no panel is chosen.
        cancelCreateButton.setOnClickListener(this::onCreateAccountAndExit);
    }

    /**
     * Uses the same create_account_button id and overrides the click handler set in
     * setupFeatureViews.
     */
    private void showCreateAccount() {
        createAccountLayout.setVisibility(View.VISIBLE);
        subscribeLayout.setVisibility(View.GONE);

        Button tryForFreeButton = findViewById(R.id.create_account_button);
        tryForFreeButton.setOnClickListener(this::onCreateAccountTrialClick);
    }

    private void showSubscribe() {
        createAccountLayout.setVisibility(View.GONE);
        subscribeLayout.setVisibility(View.VISIBLE);
    }

    private void applyDarkTheme() {
        ThemeUtils.setStyle(this, ThemeUtils.ThemeStyle.DefaultDark);
    }

    /**
     * Shows a close icon as the up indicator with no title; pressing up reaches onBackPressed
     * through onSupportNavigateUp.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.close_white);
            actionBar.setTitle(null);
        }
    }

    @Override
    public void onSubscriptionInfoLoaded() {
        // The prices and savings label are set only when the yearly price is available. The click
        // listeners are attached either way, so the buttons respond even if the labels keep their
        // layout defaults.
        if (billingManager != null
                && !TextUtils.isEmpty(billingManager.getPrice("yearly"))) {
            String monthly = billingManager.formatPrice("monthly");
            String yearly = billingManager.formatPrice("yearly");
            saveTitle.setText(billingManager.formatSavingsLabel(monthly, yearly));
            yearlyPrice.setText(yearly);
            monthlyPrice.setText(monthly);
        }

        yearlyButton.setOnClickListener(this::onSubscriptionClick);
        monthlyButton.setOnClickListener(this::onSubscriptionClick);
    }

    /**
     * Closing billing closes this screen without setting a result.
     */
    @Override
    public void onBillingClosed() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While billing is connected it sees every result first, before this activity's own
        // request codes are checked. The requestCode parameter here hides the static field.
        if (billingManager != null && billingManager.isProviderConnected()) {
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 3:
                // Registration succeeded: the trial gift is recorded in preferences and the screen
                // closes.
                if (resultCode == RESULT_OK) {
                    AppCacheStore.getInstance().getPreferences().edit().putBoolean("key_3.0.0v_trial_gifted", true).apply();

                    finish();
                } else if (resultCode == 2) {
                    Intent intent = new Intent(this, TrialLoginActivity.class);
                    intent.putExtra(TrialLoginActivity.EXTRA_NAME,
                            data.getStringExtra(TrialLoginActivity.EXTRA_NAME));
                    intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD,
                            data.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));
                    AppCacheStore.getInstance().getPreferences().edit().putBoolean(WelcomeActivity.TRIAL_REGISTERED_KEY, true).apply();
                    startActivityForResult(intent, 4);
                }
                break;
            case 4:
                // TrialLoginActivity returns 1 when it is started without EXTRA_IS_TRIAL, as it is
                // here, so a completed login closes this screen; a result of 3 would leave it
                // open.
                if (resultCode == 1) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters. The content view must exist before any lookup, the panel layouts must be
        // bound before checkSubscription shows or hides them, and initBilling runs last because it
        // may call onSubscriptionInfoLoaded at once, which writes to the price views and buttons.
        super.onCreate(savedInstanceState);
        lockPortraitOrientation();
        setContentView(R.layout.activity_onboarding);
        applyDarkTheme();
        setupToolbar();

        createAccountLayout = findViewById(R.id.dark_create_account_layout);
        subscribeLayout = findViewById(R.id.dark_subscribe_layout);
        monthlyButton = findViewById(R.id.monthly_subscription_button);
        yearlyButton = findViewById(R.id.yearly_subscription_button);
        monthlyPrice = findViewById(R.id.monthly_price_value_title);
        yearlyPrice = findViewById(R.id.yearly_price_value_title);
        restoreButton = findViewById(R.id.restore_subscription_button);
        saveTitle = findViewById(R.id.save_title);

        setupFeatureViews();
        checkSubscription();
        initBilling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hide the window content while the activity is in the background
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the secure flag set in onPause, so screenshots and recent-apps previews are
        // allowed again while the activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so subscription updates reach this activity only
        // while it is started.
        billingManager.addSubscriptionListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        billingManager.removeSubscriptionListener(this);
    }

    /**
     * A restored or updated subscription ends the paywall and returns RESULT_OK to the caller.
     */
    @Subscribe
    @Override
    public void onSubscriptionUpdated(SubscriptionRestoredEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
