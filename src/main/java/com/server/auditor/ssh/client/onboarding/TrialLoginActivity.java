/*
 * Signs a newly registered user in with the name and password passed in the intent, showing a
 * progress dialog while the sync service logs in. The login button and the back key both go
 * through skipTrial, which starts a login only when no user is signed in. startLogin registers
 * this activity as a sync listener, and onServiceCallback routes each result to handleLoginResult.
 * A success generates keys and finishes with result 1 or 3, depending on EXTRA_IS_TRIAL; code 490
 * opens the outdated-version alert; any other result finishes the screen unless a login has
 * already succeeded. A switch on the screen stores whether identities are synced.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.crypto.keys.KeyGenerationRequest;
import com.server.auditor.ssh.client.crypto.PasswordHasher;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.notifications.PushTokenHolder;
import com.server.auditor.ssh.client.notifications.PushTokenProvider;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;

import logging.core.Logger;

public class TrialLoginActivity extends SshBaseFragmentActivity
        implements SyncCallbackResultReceiver {

    public static String EXTRA_NAME = "name";
    public static String EXTRA_PASSWORD = "password";
    public static String EXTRA_IS_TRIAL = "is_trial";

    private ProgressDialogHelper progressDialog = null;

    private View loginButton;
    private SwitchCompat syncSwitch;

    private String userName;
    private String userPassword;
    private boolean isTrial;
    /**
     * Set on the first successful login, so later callbacks with other actions or codes do not
     * close the screen before finishWithResult runs.
     */
    private boolean loginSucceeded = false;

    private void setupViews() {
        String title =
                getString(R.string.lucky_day_title);
        ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(title));

        syncSwitch = findViewById(R.id.syncSwitch);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTrial();
            }
        });
    }

    /**
     * When a user is already signed in, both the button and the back key do nothing. Removing
     * IS_TRIAL_PROMO_SHOWED clears that stored flag before login starts.
     */
    private void skipTrial() {
        if (!AppSession.getInstance().isLoggedIn()) {
            AppCacheStore.getInstance().getPreferences().edit().remove("IS_TRIAL_PROMO_SHOWED").apply();
            startLogin();
        }
    }

    private void applyDarkTheme() {
        ThemeUtils.setStyle(this, ThemeUtils.ThemeStyle.DefaultDark);
    }

    /**
     * Each toggle is written straight to the sync-identities setting; setupViews later looks up
     * the same switch again.
     */
    private void setupSyncSwitch() {
        syncSwitch = findViewById(R.id.syncSwitch);
        syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppCacheStore.getInstance().getPreferences().edit().putBoolean(
                        getString(R.string.settings_key_sync_identities), isChecked).apply();
            }
        });
    }

    /**
     * The password is hashed before it goes into UserAuthModel. The listener is added before the
     * login request so that results can reach onServiceCallback, and the push token holder is
     * released only after the request has been started.
     */
    private void startLogin() {
        // Prevents a second dialog from appearing on repeated taps.
        if (!progressDialog.isShowing()) {
            progressDialog.show(TrialLoginActivity.this);
        }

        userName = getIntent().getStringExtra(EXTRA_NAME);
        userPassword = getIntent().getStringExtra(EXTRA_PASSWORD);
        isTrial = getIntent().getBooleanExtra(EXTRA_IS_TRIAL, false);

        UserAuthModel userAuthModel = new UserAuthModel(userName, PasswordHasher.hash(userPassword));

        SyncServiceHelper syncServiceHelper = AppCacheStore.getInstance().getSyncServiceHelper();
        final PushTokenHolder pushTokenHolder =
                PushTokenProvider.getHolder(this);

        syncServiceHelper.addListener(this);

        userAuthModel.setPushToken(pushTokenHolder.getPushToken());
        syncServiceHelper.startExperimentalLogin(userAuthModel);

        pushTokenHolder.release(this);
    }

    /**
     * Phones are locked to portrait while tablets keep free rotation. This is called before
     * super.onCreate.
     */
    private void lockPortraitOrientation() {
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Disconnects every open session, then returns 1 for a normal login or 3 when EXTRA_IS_TRIAL
     * was true.
     */
    private void finishWithResult() {
        SessionManager.getInstance().disconnectAllSessions();
        if (!isTrial) {
            setResult(1);
        } else {
            setResult(3);
        }
        finish();
    }

    private void saveCredentials() {
        Credential userCredential = new Credential.Builder(userName).setPassword(userPassword).build();
        GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        if (userCredential != null && apiClient.isConnected()) {
            Auth.CredentialsApi.save(apiClient, userCredential).setResultCallback(new ResolvingResultCallbacks<Status>(this, 1) {
                @Override
                public void onUnresolvableFailure(@NonNull Status status) {
                    Logger.log("onUnresolvableFailure, status message: %s", status.getStatusMessage());
                }

                @Override
                public void onSuccess(@NonNull Status status) {
                    Logger.log("onSuccess, status message: %s", status.getStatusMessage());
                }
            });
        }
    }

    /**
     * Saves the credential first, then asks the shared sync helper to generate keys from the name
     * and password. The proceed continuation is passed through; handleLoginResult supplies
     * finishWithResult as that continuation.
     */
    protected void generateKeysAndContinue(final Bundle serviceCallbackBundle, final KeyGenerationRequest proceed) {
        saveCredentials();
        AppCacheStore.getInstance().getSyncServiceHelper().generateKeys(proceed, serviceCallbackBundle, userName, userPassword);
    }

    protected void handleLoginResult(String action, int resultCode, Bundle resultData) {
        // A login counts as successful when the action is action_login and the code is 200 or 201.
        if (action.equals("action_login") && (resultCode == 200 || resultCode == 201)) {
            AnalyticsTracker.getInstance().trackUserLogin(AvoAnalytics.AppType.ANDROID_APP, userName);
            EventBus.getInstance().post(new ResetHeaderEvent());
            loginSucceeded = true;
            generateKeysAndContinue(resultData, this::finishWithResult);
        } else if (action.equals("action_login") && resultCode == 490) {
            final Intent intentAlert = new Intent(this, SshNavigationDrawerActivity.class);
            intentAlert.setAction("VIEW_OUTDATE_ALERT");
            intentAlert.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentAlert);
            finish();
        } else if (!loginSucceeded) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        skipTrial();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        lockPortraitOrientation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_login);

        applyDarkTheme();
        setupSyncSwitch();
        setupViews();

        // Created after the views are set up, so the dialog exists before any click can reach
        // startLogin.
        progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_login));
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
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the shared sync helper so that it no longer calls back into a destroyed
        // activity.
        AppCacheStore.getInstance().getSyncServiceHelper().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Callbacks without a bundle_action are ignored.
        if (resultData == null || resultData.getString("bundle_action") == null) {
            return;
        }

        String action = resultData.getString("bundle_action");
        if (action == null) {
            return;
        }

        handleLoginResult(action, resultCode, resultData);
    }
}
