/*
 * Exercises the login screen and the trial login screen against a local sync server stub, driving
 * each through its views and running the sync service's queued intents by hand with
 * SyncServiceRunner. submitLoginScreen fills in and submits the login screen for a given action,
 * while trialLoginScreen and credentials build the trial screen from name and password extras. The
 * tests check the result codes handed back to callers (2 from trial registration, 3 from a trial
 * login, 1 from a login without is_trial), field and server errors, the secret key stored after
 * login, and the outdated-app path that routes through the launcher.
 */
package com.server.auditor.ssh.client.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.SyncServiceRunner;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.crypto.PasswordHasher;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.stubs.SyncServerStub;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrialLoginActivityTest {

    private SyncServerStub server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server, and its base URL is stored under RetrofitHelper's server
        // URL key so every screen and REST call in the test reaches it.
        server = SyncServerStub.start();
        AppCacheStore.getInstance().getPreferences().edit()
                .putString(RetrofitHelper.SERVER_URL_KEY, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the login screen with the action, submits the email and password and runs the sync service. */
    private static LoginActivity submitLoginScreen(String action, String email, String password) {
        // A null action opens the plain login form, and the registration actions open
        // registration.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction(action)).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_submit).performClick();
        // The submit only queues work for the sync service; running the started intents here
        // performs the request, so the returned screen already shows its outcome.
        SyncServiceRunner.runStartedIntents();
        return activity;
    }

    private static TrialLoginActivity trialLoginScreen(Intent extras) {
        // putExtras copies every extra of the given intent, so callers pass only extras, not a
        // target.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrialLoginActivity.class).putExtras(extras);
        return Robolectric.buildActivity(TrialLoginActivity.class, intent).setup().get();
    }

    private static Intent credentials(String name, String password) {
        return new Intent().putExtra(TrialLoginActivity.EXTRA_NAME, name)
                .putExtra(TrialLoginActivity.EXTRA_PASSWORD, password);
    }

    @Test
    public void trialRegistrationHandsOverToTrialLoginThatGeneratesKeys() {
        LoginActivity registration = submitLoginScreen("sa_action_registration_for_trial", "ann@example.com", "s3cret");
        assertTrue(registration.isFinishing());
        // Trial registration finishes with result code 2 and returns the password, so the caller
        // can pass it on to the trial login.
        assertEquals(2, shadowOf(registration).getResultCode());
        Intent data = shadowOf(registration).getResultIntent();
        assertEquals("s3cret", data.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));

        // The registration result intent is reused as the trial screen's intent, keeping its
        // extras, with is_trial added.
        ActivityController<TrialLoginActivity> controller = Robolectric.buildActivity(TrialLoginActivity.class,
                new Intent(data).setClass(RuntimeEnvironment.getApplication(), TrialLoginActivity.class)
                        .putExtra(TrialLoginActivity.EXTRA_IS_TRIAL, true)).setup();
        TrialLoginActivity trial = controller.get();
        ((android.widget.CompoundButton) trial.findViewById(R.id.syncSwitch)).setChecked(true);
        // Checking the sync switch writes the identity-sync setting at once, before the login
        // starts.
        assertTrue(AppCacheStore.getInstance().getPreferences()
                .getBoolean(trial.getString(R.string.settings_key_sync_identities), false));
        trial.findViewById(R.id.login_button).performClick();
        // The progress dialog stays up until the queued sync intents run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        SyncServiceRunner.runStartedIntents();

        assertFalse(progress.isShowing());
        assertTrue(AppSession.getInstance().isLoggedIn());
        assertNotNull(AppCacheStore.getInstance().getPreferences().getString("remote_secret_key", null));
        // With is_trial set the trial screen answers 3, unlike the 1 seen without it in
        // trialLoginAnswers.
        assertEquals(3, shadowOf(trial).getResultCode());
        assertTrue(trial.isFinishing());
        // The login fetches the profile: the trial is active, and the first sync has run.
        assertTrue(AppSession.getInstance().isSyncAllowed());
        assertNotNull(AppCacheStore.getInstance().getPreferences().getString("Last Synced Time for bulk", null));

        // The closed trial screen no longer answers a later login.
        controller.pause().stop().destroy();
        submitLoginScreen(null, "ann@example.com", "s3cret");
        // ShadowLog keeps every line logged during the test, so this count spans both logins and
        // requires exactly one match.
        assertEquals(1, ShadowLog.getLogs().stream().filter(item -> item.msg.contains("user logged in")).count());
    }

    @Test
    public void registrationLogsInAndServerErrorsAreShown() {
        // An empty field is refused before anything is sent.
        String required = RuntimeEnvironment.getApplication().getString(R.string.required_field);
        // The error is set on whichever field is empty: the password first, then the email.
        LoginActivity empty = submitLoginScreen("sa_action_registration", "bob@example.com", "");
        assertEquals(required, String.valueOf(((EditText) empty.findViewById(R.id.login_password)).getError()));
        empty = submitLoginScreen("sa_action_registration", "", "pw");
        assertEquals(required, String.valueOf(((EditText) empty.findViewById(R.id.login_email)).getError()));

        // With both fields filled, registration both creates the account and logs it in.
        LoginActivity registration = submitLoginScreen("sa_action_registration", "bob@example.com", "pw");
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertTrue(AppSession.getInstance().isLoggedIn());

        // Registering the same email again leaves the screen open and shows the server's message
        // in login_error.
        LoginActivity again = submitLoginScreen("sa_action_registration", "bob@example.com", "pw");
        assertFalse(again.isFinishing());
        assertEquals("A user with that username already exists.", ((TextView) again.findViewById(R.id.login_error)).getText().toString());

        // A null action is a plain login, and a wrong password likewise keeps the screen open with
        // the server's refusal text.
        LoginActivity login = submitLoginScreen(null, "bob@example.com", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("Unable to log in with provided credentials.", ((TextView) login.findViewById(R.id.login_error)).getText().toString());
    }

    @Test
    public void trialLoginAnswers() throws Exception {
        SyncRestInterface rest = RetrofitHelper.getRegularSyncRestInterface();
        String hash = PasswordHasher.hash("pw");
        // The user is created directly through REST, and 201 confirms the account exists before
        // any screen is used.
        assertEquals(201, rest.postUser(new User("cy@example.com", hash, hash)).execute().code());

        // Answers without an action are ignored; a wrong password closes the screen logged out.
        TrialLoginActivity trial = trialLoginScreen(credentials("cy@example.com", "wrong"));
        // A null bundle and a bundle without bundle_action must both be ignored, so the screen
        // stays open.
        trial.onServiceCallback(200, null);
        trial.onServiceCallback(200, new Bundle());
        assertFalse(trial.isFinishing());
        trial.findViewById(R.id.login_button).performClick();
        // Running the queued intents sends the wrong-password login, and its refusal finishes the
        // screen without a session.
        SyncServiceRunner.runStartedIntents();
        assertTrue(trial.isFinishing());
        assertFalse(AppSession.getInstance().isLoggedIn());

        // 201 is a success too (answered here in place of the service); without is_trial the result is 1.
        trial = trialLoginScreen(credentials("cy@example.com", "pw"));
        trial.findViewById(R.id.login_button).performClick();
        // Dropping the service start that the click queued means the service never sends this
        // login; the answer is built here instead, from a key that deviceAuth returns for the same
        // user and hash.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Bundle answer = new Bundle();
        answer.putString("bundle_action", "action_login");
        answer.putParcelable("bundle_api_key", RetrofitHelper.getAuthSyncRestInterface()
                .deviceAuth(new UserAuthModel("cy@example.com", hash)).execute().body().getApiKey());
        // A 201 carrying action_login and a key must be handled like a 200.
        trial.onServiceCallback(201, answer);
        // Runs what the callback itself started, which completes the session.
        SyncServiceRunner.runStartedIntents();
        assertTrue(AppSession.getInstance().isLoggedIn());
        assertEquals(1, shadowOf(trial).getResultCode());
    }

    @Test
    public void outdatedAppOpensLauncherWithAlertAndLogoutOpensLogin() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // A minimal version of Integer.MAX_VALUE is above any app version, so the server's answer
        // marks the app as outdated.
        server.setMinimalVersion(Integer.MAX_VALUE);
        TrialLoginActivity trial = trialLoginScreen(credentials("dee@example.com", "pw"));
        trial.findViewById(R.id.login_button).performClick();
        SyncServiceRunner.runStartedIntents();
        // Instead of returning a result, the trial screen starts the launcher with
        // VIEW_OUTDATE_ALERT and closes.
        Intent alert = shadowOf(trial).getNextStartedActivity();
        assertEquals("VIEW_OUTDATE_ALERT", alert.getAction());
        assertTrue(trial.isFinishing());

        // Building a new launcher from that same intent shows the outdated alert dialog.
        Robolectric.buildActivity(SshNavigationDrawerActivity.class, alert).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.outdated_app_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A launcher opened with VIEW_LOGIN_FRAGMENT starts LoginActivity.
        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(context, SshNavigationDrawerActivity.class).setAction("VIEW_LOGIN_FRAGMENT")).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
